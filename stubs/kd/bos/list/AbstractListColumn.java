// Stand-in for the platform: a list column's key, field, caption, width and visibility (0 hides it).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private LocaleString width;
    private int visible = 1;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ", " + listFieldKey + ", visible " + visible + ")";
    }
}
