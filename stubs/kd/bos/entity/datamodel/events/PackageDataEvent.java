// Stand-in for the platform: a list cell being packaged (source = the column description).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private boolean formatted;

    public PackageDataEvent(Object columnDesc, DynamicObject rowData) {
        super(columnDesc);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatted = true;
    }

    /** Stand-in helper: whether a plugin set a format value. */
    public boolean isFormatted() {
        return formatted;
    }
}
