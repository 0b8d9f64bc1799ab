// Stand-in for the platform: the columns a list is about to show (plugins change the list).
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
