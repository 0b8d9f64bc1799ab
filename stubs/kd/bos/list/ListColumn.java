// Stand-in for the platform: a plain list column bound to a field (or, when dynamic, text the plugin supplies).
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
    private final boolean dynamicText;

    public ListColumn(String key, boolean dynamicText) {
        setKey(key);
        setListFieldKey(key);
        this.dynamicText = dynamicText;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }
}
