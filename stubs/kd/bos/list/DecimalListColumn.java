// Stand-in for the platform: a numeric list column.
package kd.bos.list;

public class DecimalListColumn extends AbstractListColumn {
    private boolean zeroShow;
    private boolean columnOrderAndFilter;
    private ListColumnContext context;
    private Object userConfigColumnSettings;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public ListColumnContext getContext() {
        return context;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    public void setUserConfigColumnSettings(Object settings) {
        this.userConfigColumnSettings = settings;
    }

    public Object getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }
}
