/*
 * Lets the current user give one or more risks a two-value rating and optional feedback.
 * afterCreateNewData reads the caller's parameters: risk codes under "number", an optional preset
 * "stars" and "resultid". It preselects the rating, then looks up the user's earlier unprocessed
 * evaluation to prefill the feedback and rating and to cache that record's id. click changes the
 * rating through displayStar, which keeps the stars field and the paired icons in step, and
 * appends canned phrases to the feedback. btnSubmit validates the input, creates or updates one
 * evaluation record per risk code, derives each record's processing state, saves it and returns
 * the rating to the parent.
 */
package kd.taxc.tctrc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.tctrc.TctrcRiskEvaluationBusiness;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.RiskEvalutionUtils;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 风险评价表单
 *
 */
public class TctrcEvalutionFramePlugin extends AbstractFormPlugin {

    /**
     * 创建人
     */
    private static final String CREATOR = "creator";

    /**
     * 风险评价表
     */
    private static final String TCTRC_RISK_EVALUATION_NEW = "tctrc_risk_evaluation_new";

    /**
     * 评价结果
     */
    private static final String EVALUATION = "evaluation";

    /**
     * 评价星级
     */
    private static final String STARS = "stars";

    /**
     * 反馈内容
     */
    private static final String FEEBACK = "feeback";

    /**
     * 风险CODE
     */
    private static final String RISKCODE = "riskcode";

    /**
     * 输入建议
     */
    private static final String ADVICE_INPUT = "adviceinput";

    /**
     * 风险CODE
     */
    private static final String NUMBER = "number";

    /**
     * 评价取消
     */
    private static final String BTN_CANCEL = "btncancel";

    /**
     * 评价提交
     */
    private static final String BTN_SUBMIT = "btnsubmit";

    /**
     * Model field whose value is copied into each saved record's modifytime.
     */
    private static final String CREATE_TIME = "createdatefield";

    /**
     * Custom parameter key and record field for the data source, copied through unchanged on
     * submit.
     */
    private static final String DATASOURCE = "datasource";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both the vectorap and vectorap_l form of each icon are registered, so whichever one is
        // visible responds to clicks.
        addClickListeners(BTN_CANCEL, BTN_SUBMIT, "vectorap11", "vectorap12", "vectorap13", "vectorap14",
            "vectorap15", "vectorap_l11", "vectorap_l12", "vectorap_l13", "vectorap_l14", "vectorap_l15", "labelap1",
            "labelap2", "labelap3");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String userId = RequestContext.get().getUserId();
        // 获取传入的评价参数
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();

        // 获取风险CODE
        List<Long> numberList = (List<Long>)customMap.get(NUMBER);
        // A preset rating from the caller is shown and kept in the page cache as "star"; click
        // uses it to stop the rating being switched to the other value.
        String star = (String)customMap.get(STARS);
        Long riskResultId = (Long)customMap.get("resultid");
        if (null != star) {
            getView().getModel().setValue(STARS, star);
            // The stored rating is 0-based while displayStar takes 1 or 2: "0" maps to 1 and "1"
            // maps to 2. Any other number leaves the display unchanged, and a non-numeric value
            // makes the parse throw.
            displayStar(Integer.parseInt(star) + 1);
            getPageCache().put("star", star);
        }
        // Without risk codes, no earlier evaluation is looked up and only the preset rating
        // applies.
        if (CollectionUtils.isEmpty(numberList)) {
            return;
        }
        // 直接数据库查询,不用传id
        QFilter q = new QFilter(CREATOR, "=", Long.parseLong(userId)).and(new QFilter(RISKCODE, "in", numberList))
            .and(new QFilter("riskresultfid", "=", String.valueOf(riskResultId)))
            .and(new QFilter("processstate", "!=", "2"));
        // 查询该用户之前是否评价过
        DynamicObjectCollection dynamicObjectCollection = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluation3(q);
        // The lookup matches records made by the current user for any passed risk code and this
        // risk result, excluding state "2". An empty result keeps the preset rating.
        if (null != dynamicObjectCollection && dynamicObjectCollection.size() == 0) {
            return;
        }
        // 评价过的话把之前的评价值显示在星星上
        if (null != dynamicObjectCollection) {
            // Only the first match is used, even when several risk codes have records.
            DynamicObject dynamicObject = dynamicObjectCollection.get(0);
            String processstate = dynamicObject.getString("processstate");
            // Only a state "1" record has its id cached as "ids", which makes btnSubmit update
            // that record instead of creating one; a record in any other state only prefills the
            // form.
            if ("1".equals(processstate)) {
                getPageCache().put("ids", String.valueOf(dynamicObject.get("id")));
            }
            getModel().setValue("adviceinput", dynamicObject.getString(FEEBACK));
            String evaluation = dynamicObject.getString(EVALUATION);
            // The stored evaluation replaces any preset rating on display. It must be numeric, or
            // the parse throws.
            displayStar(Integer.parseInt(evaluation) + 1);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        // 是否评价预览结果
        String star = getPageCache().get("star");
        switch (key) {
            case "btncancel": {
                getView().close();
                break;
            }
            case "btnsubmit": {
                btnSubmit();
                break;
            }
            case "vectorap11":
            case "vectorap_l11":
                // The 11 icons select rating "0". This is refused when the preset is "1"; clicking
                // the value that is already preset is allowed.
                if (StringUtil.isNotEmpty(star) && "1".equals(star)) {
                    getView().showTipNotification(ResManager.loadKDString("已勾选的评价结果不能变更。", "TctrcEvalutionFramePlugin_0",
                        "taxc-tctrc-formplugin"));
                    return;
                }
                displayStar(1);
                break;
            case "vectorap12":
            case "vectorap_l12":
                // The 12 icons select rating "1". This is refused when the preset is "0".
                if (StringUtil.isNotEmpty(star) && "0".equals(star)) {
                    getView().showTipNotification(ResManager.loadKDString("已勾选的评价结果不能变更。", "TctrcEvalutionFramePlugin_0",
                        "taxc-tctrc-formplugin"));
                    return;
                }
                displayStar(2);
                break;
            case "labelap1":
                // Each label puts its phrase after the current feedback text through the %s
                // placeholder, so repeated clicks keep adding phrases.
                String adviceInput = String.format(ResManager.loadKDString("%s有用", "TctrcEvalutionFramePlugin_1",
                    "taxc-tctrc-formplugin"), getModel().getValue("adviceinput"));
                getModel().setValue(ADVICE_INPUT, adviceInput);
                break;
            case "labelap2":
                String adviceInput2 = String.format(ResManager.loadKDString("%s不够明确", "TctrcEvalutionFramePlugin_2",
                    "taxc-tctrc-formplugin"), getModel().getValue("adviceinput"));
                getModel().setValue(ADVICE_INPUT, adviceInput2);
                break;
            case "labelap3":
                String adviceInput3 = String.format(ResManager.loadKDString("%s帮助不大", "TctrcEvalutionFramePlugin_3",
                    "taxc-tctrc-formplugin"), getModel().getValue("adviceinput"));
                getModel().setValue(ADVICE_INPUT, adviceInput3);
                break;
        }

    }

    /**
     * 按评价值设置星级并切换评价图标的显示
     */
    public void displayStar(int star) {
        IDataModel model = getModel();
        // Only 1 and 2 are handled. 1 stores "0" and shows vectorap_l11 and vectorap12; 2 stores
        // "1" and shows vectorap11 and vectorap_l12. One icon of each 11 and 12 pair stays
        // visible, so the icons shown reflect the current choice.
        switch (star) {
            case 1:
                model.setValue(STARS, "0");
                getView().setVisible(Boolean.FALSE, "vectorap11", "vectorap_l12");
                getView().setVisible(Boolean.TRUE, "vectorap_l11", "vectorap12");
                break;
            case 2:
                model.setValue(STARS, "1");
                getView().setVisible(Boolean.FALSE, "vectorap_l11", "vectorap12");
                getView().setVisible(Boolean.TRUE, "vectorap11", "vectorap_l12");
                break;
            default:
                break;
        }

    }

    /**
     * 提交评价
     */
    private void btnSubmit() {
        IDataModel model = getModel();
        String starLevel = (String)model.getValue(STARS);
        String advice = (String)model.getValue(ADVICE_INPUT);
        // Rating "1" needs feedback, while rating "0" may go without it. Because this check runs
        // first, a missing rating is reported only by the next check.
        if ("1".equals(starLevel) && StringUtils.isEmpty(advice)) {
            getView().showTipNotification(ResManager.loadKDString("请维护意见反馈内容。", "TctrcEvalutionFramePlugin_4",
                "taxc-tctrc-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(starLevel)) {
            getView().showTipNotification(ResManager.loadKDString("请先给出评价和建议再提交。", "TctrcEvalutionFramePlugin_5",
                "taxc-tctrc-formplugin"));
            return;
        }
        // The cached ids come only from the state "1" match found in afterCreateNewData, and they
        // are paired with risk codes by position.
        String ids = getPageCache().get("ids");
        List<String> idList = ListUtils.stringToList(ids);
        DynamicObject dynamicObject = null;
        // 获取风险CODE
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        List<Long> numberList = (List<Long>)customMap.get(NUMBER);
        // 数据来源
        String datasource = (String)customMap.get(DATASOURCE);
        if (CollectionUtils.isEmpty(numberList)) {
            getView().showTipNotification(ResManager.loadKDString("请先选中风险再进行评价。", "TctrcEvalutionFramePlugin_6",
                "taxc-tctrc-formplugin"));
            return;
        }
        // For index i, the i-th cached id, if any, selects an existing record to update; otherwise
        // a new record gets a code-rule number. For example, with one cached id and codes [A, B],
        // A updates that record and B creates a new one.
        for (int i = 0; i < numberList.size(); i++) {
            String id = null;
            if (idList != null && i < idList.size()) {
                id = idList.get(i);
            }
            Long numberId = numberList.get(i);
            String number = "";
            if (StringUtils.isNotEmpty(id)) {
                // 获取风险评价ID，根据ID去找主表数据
                dynamicObject = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluationBusSin(id);
            } else {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTRC_RISK_EVALUATION_NEW);
                number = RiskEvalutionUtils.getCodeRuleNumber();
                dynamicObject.set(NUMBER, number);
            }

            String orgid = (String)customMap.get("orgid");
            // 风险名称
            String riskname = (String)customMap.get("riskname");
            Long riskResultId = (Long)customMap.get("resultid");
            // orgid must be a numeric string, because it is parsed to a long for every record.
            dynamicObject.set("orgid", Long.parseLong(orgid));
            dynamicObject.set(CREATOR, RequestContext.get().getUserId());
            dynamicObject.set(FEEBACK, advice);
            dynamicObject.set(EVALUATION, starLevel);
            String processstate = "";
            // && binds before ||. Rating "0" without feedback gives state "0", rating "0" with
            // feedback or rating "1" gives "1", and any other rating leaves the state empty.
            if ("0".equals(starLevel) && StringUtils.isEmpty(advice)) {
                processstate = "0";
            } else if ("0".equals(starLevel) && StringUtils.isNotEmpty(advice) || "1".equals(starLevel)) {
                processstate = "1";
            }
            dynamicObject.set("processstate", processstate);
            dynamicObject.set(DATASOURCE, datasource);
            dynamicObject.set(RISKCODE, numberId);
            dynamicObject.set("riskname", riskname);
            dynamicObject.set("modifytime", getModel().getValue(CREATE_TIME));
            dynamicObject.set("riskresultfid", riskResultId);
            // Each record is saved in its own call, so earlier records stay saved if a later save
            // fails.
            DynamicObject[] dynamicObjects = {dynamicObject};
            // 保存评分反馈
            SaveServiceHelper.save(dynamicObjects);
        }
        HashMap<String, Object> map = new HashMap<>();
        // The parent gets the submitted rating and submited=true before the form closes.
        map.put("starLevel", starLevel);
        map.put("submited", Boolean.TRUE);
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

}
