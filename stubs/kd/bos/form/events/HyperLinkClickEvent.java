// Stand-in for the platform: a hyperlink cell clicked (source = the list or grid control).
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object control, String fieldName, int rowIndex) {
        super(control);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
