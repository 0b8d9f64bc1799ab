/*
 * Records a processing decision on one or more risk evaluation records from a pop-up form. The
 * caller passes the record ids in the form's custom parameters. afterCreateNewData copies them
 * into the page cache as a comma-joined string, while the submit handler reads them again from the
 * custom parameters as a JSON array. Submitting checks the result and explanation, then stamps
 * each record with the current user, the date and processing state "2" and saves it. It then
 * returns a submitted flag to the parent view and refreshes the parent's list.
 */
package kd.taxc.tctrc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.tctrc.TctrcRiskEvaluationBusiness;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TctrcEvaluationProcessPlugin extends AbstractFormPlugin {

    private static final String PROCESSCONTENT = "processcontent";

    private static final String USER = "dealingrid";

    private static final String DEAL_DATE = "dealdate";

    private static final String BTN_CANCEL = "btncancel";

    private static final String BTN_SUBMIT = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_CANCEL, BTN_SUBMIT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        List<String> idsList = (List<String>) customMap.get("ids");
        // An absent or empty id list leaves the page cache untouched.
        if (CollectionUtils.isEmpty(idsList)) {
            return;
        }
        getPageCache().put("ids", String.join(",", idsList));
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case "btncancel": {
                getView().close();
                break;
            }
            case "btnok": {
                btnSubmit();
                break;
            }
        }
    }


    /**
     * 提交处理结果
     */
    private void btnSubmit() {
        IDataModel model = this.getModel();
        String processResult = (String)model.getValue("processresult");
        String processContent = (String)model.getValue("processcontent");
        // A processing result is always required.
        if (StringUtils.isEmpty(processResult)) {
            getView().showTipNotification(ResManager.loadKDString("处理结果不能为空。", "TctrcEvaluationProcessPlugin_0", "taxc-tctrc-formplugin"));
            return;
        }
        // Result "1" also needs an explanation; any other non-empty result may be submitted with
        // empty content.
        if ("1".equals(processResult) && StringUtils.isEmpty(processContent)) {
            getView().showTipNotification(ResManager.loadKDString("处理结果选择未采纳时，请填写处理说明。", "TctrcEvaluationProcessPlugin_1", "taxc-tctrc-formplugin"));
            return;
        }
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        // Missing ids fail with a business exception rather than a tip, so no record is touched.
        if (EmptyCheckUtils.isEmpty(customMap.get("ids"))) {
            throw new KDBizException(ResManager.loadKDString("必须选择数据，主键不能为空。", "TctrcEvaluationProcessPlugin_2", "taxc-tctrc-formplugin"));
        }
        // The string form of the ids parameter is parsed as a JSON array of strings.
        List<String> idsList = JSON.parseArray(customMap.get("ids").toString(), String.class);
        // Each record is loaded and saved by its own update call, so records handled before a
        // failing one stay saved.
        for (String id : idsList) {
            DynamicObject dynamicObject = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluationBusSin(id);
            dynamicObject.set("processresult", processResult);
            dynamicObject.set("processcontent", processContent);
            dynamicObject.set("dealingrid", RequestContext.get().getUserId());
            // State "2" is the value the evaluation form's lookup excludes (processstate != "2"),
            // so a processed record is no longer prefilled there for re-rating.
            dynamicObject.set("processstate", "2");
            dynamicObject.set("dealdate", new Date());
            SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("submited", Boolean.TRUE);
        // The parent receives submited=true. After this form closes, the parent's billlistap list
        // is refreshed, and sendFormAction sends the parent's pending actions so the refresh
        // reaches it.
        this.getView().returnDataToParent(map);
        this.getView().close();
        this.getView().getParentView().updateView("billlistap");
        this.getView().sendFormAction(getView().getParentView());
    }

}
