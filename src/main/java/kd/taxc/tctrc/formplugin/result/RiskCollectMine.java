/*
 * Lets the user remove selected rows from their collection list. The toolbar item "concelcollect"
 * deletes the chosen tctrc_collect_explain records by primary key, refreshes the grid, and hands
 * the deleted ids back to the page that opened this list.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
* 描述：我的收藏列表插件
*/
public class RiskCollectMine extends AbstractFormPlugin implements ListRowClickListener {
    /**
     * Entity whose records are deleted; rows in billlistap are expected to carry its primary keys.
     */
    private static final String ENTITY = "tctrc_collect_explain";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("concelcollect".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // With nothing selected the handler stops here, so no delete runs with an empty id
            // list.
            if (listSelectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("至少需要选中一行收藏的数据。",
                        "RiskCollectMine_0",
                        "taxc-tctrc-formplugin"));
                return;
            }
            List<Object> idList = new ArrayList<>();
            for (ListSelectedRow selectedRow : listSelectedRows) {
                Object id = selectedRow.getPrimaryKeyValue();
                idList.add(id);
            }
            // 删除数据
            DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "in", idList) });
            getView().showSuccessNotification(ResManager.loadKDString("取消成功。",
                    "RiskCollectMine_1",
                    "taxc-tctrc-formplugin"));
            //刷新列表
            billList.refreshData();
            //回调收藏风险基本信息id
            String collectIds = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getView().returnDataToParent(collectIds);
        }
    }
}
