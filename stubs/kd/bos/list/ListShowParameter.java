// Stand-in for the platform: show parameter of a list form (entity via billFormId, filters, preselection).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean showTitle = true;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows == null ? new ListSelectedRowCollection() : rows;
    }
}
