package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.enums.RiskHandleResultEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.LabelUtils;

/**
 * Base of the old result pages. It loads the run result named by the "resultid" parameter and
 * hands it to init.
 */
public abstract class AbstractResultPlugin extends AbstractFormPlugin {

    /**
     * Without a "resultid" parameter, or when that result does not exist, init is not called.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object resultId = getView().getFormShowParameter().getCustomParams().get("resultid");
        if (resultId == null) {
            return;
        }
        DynamicObject riskResult = RiskResultBusiness.getDataById(Long.parseLong(String.valueOf(resultId)));
        if (riskResult != null) {
            init(riskResult);
        }
    }

    protected abstract void init(DynamicObject riskResult);

    /**
     * The bold title of a record row.
     */
    protected LabelAp createLabelApTitle(String key, String title) {
        return LabelUtils.createLabelAp(key, title, 14, "#212121", "", "600");
    }

    /**
     * The grey name title of a record row.
     */
    protected LabelAp createLabelApNameTitle(String key, String nameTitle) {
        return LabelUtils.createLabelAp(key, nameTitle, 12, "#666666", "", "");
    }

    /**
     * Logs one cancel-handling record per run result id, as the result page's own undo does: the
     * current user, now, handle type "rgcl", and the plain result for number risks or the json for
     * the others. Ids with no run result are skipped.
     */
    public static void cancelundo(Object[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        Map<Long, DynamicObject> riskResults = new HashMap<>(ids.length);
        for (DynamicObject row : QueryServiceHelper.query("tctrc_risk_run_result", "id,risk.risktype,result,json", new QFilter[]{filter})) {
            riskResults.put(row.getLong("id"), row);
        }
        List<DynamicObject> handles = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject riskResult = riskResults.get(Long.parseLong(String.valueOf(id)));
            if (riskResult == null) {
                continue;
            }
            DynamicObject handle = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_result_handle");
            handle.set("handler", RequestContext.get().getCurrUserId());
            handle.set("result", RiskHandleResultEnum.CANCEL_HANDLE.getCode());
            handle.set("time", new Date());
            handle.set("resultid", riskResult.getLong("id"));
            handle.set("handletype", "rgcl");
            boolean isNumberRisk = RiskTypeEnum.NUMBER.getKey().equals(riskResult.getString("risk.risktype"));
            handle.set("riskresult", isNumberRisk ? riskResult.getString("result") : riskResult.getString("json"));
            handles.add(handle);
        }
        SaveServiceHelper.save(handles.toArray(new DynamicObject[0]));
    }
}
