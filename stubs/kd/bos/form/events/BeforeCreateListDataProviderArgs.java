// Stand-in for the platform: arguments of the list data provider event (nothing to change here).
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
    private final Object list;

    public BeforeCreateListDataProviderArgs(Object list) {
        this.list = list;
    }

    public Object getList() {
        return list;
    }
}
