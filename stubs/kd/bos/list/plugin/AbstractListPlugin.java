// Stand-in for the platform: base of list plugins (list events on top of the form events).
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** The selected rows of the form's list ("billlistap"). */
    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
