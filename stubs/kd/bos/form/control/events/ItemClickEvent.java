// Stand-in for the platform: a toolbar item clicked (source = the toolbar control).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object toolbar, String itemKey) {
        super(toolbar);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
