/*
 * Lists the handling records of one risk result and opens a chat with a record's handler. A filter
 * listener registered after data creation adds a resultid condition whenever the caller passed
 * resultid; without it the list is not filtered. After the contact operation, the handler user of
 * the selected row is looked up, and the client is asked to open a chat with that user's open id.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.business.bos.BosUserBusiness;
import kd.taxc.tctrc.business.riskresulthandle.RiskResultHandleBusiness;

public class RiskResultHandleListPlugin extends AbstractFormPlugin implements SetFilterListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 过滤当前风险结果下的风险处理方案
        BillList billListAp = this.getControl("billlistap");
        billListAp.addSetFilterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (!map.containsKey("resultid")) {
            return;
        }
        List<QFilter> filters = evt.getQFilters();
        // The result id is compared by its string form.
        filters.add(new QFilter("resultid", "=", map.get("resultid").toString()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("contact".equals(args.getOperateKey())) {
            BillList billListAp = this.getControl("billlistap");
            // Uses the current selected row, and the first matching user supplies the open id.
            Object dataId = billListAp.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // 获取处理人id
            QFilter filters = new QFilter("id", "=", RiskResultHandleBusiness.getRiskResultHandlerUserId((Long) dataId));
            DynamicObject[] dobjs = BosUserBusiness.getUserDataByConditions(filters);
            // 云之家id
            Object openId = dobjs[0].getString("useropenid");
            Map<String, Object> mapData = new HashMap<>(1);
            mapData.put("oid", openId);
            this.getView().getService(IClientViewProxy.class).addAction("chatToYZJ_PC", mapData);
        }
    }
}
