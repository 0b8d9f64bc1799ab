/*
 * Drives a detail form for one risk identification result. It reads the result id from the form's
 * show parameters and loads that result. It then fills images, label controls, header fields,
 * policy rows and button visibility, and leaves the rest of the page to subclasses through
 * initOtherBizContent. afterCreateNewData copies the id into the page cache, and every later
 * action (recalculate, handle, cancel handling, transmit, feedback list, evaluate) reads it back
 * from there, so those actions assume the page was opened with an id. Toolbar operations are
 * dispatched in afterDoOperation only after they succeed, and each action that changes data saves
 * and then invokes the refresh operation.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.business.tctrc.TctrcRiskEvaluationBusiness;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.ProcessStateEnum;
import kd.taxc.tctrc.common.enums.RiskHandleResultEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.biz.RiskDealUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Subclasses fill their own part of the page and add extra parameters for the handle and transmit
 * pop-ups. This base class is the hyperlink listener for the policy grid and the filter listener
 * for the embedded bill list.
 */
public abstract class AbstractRiskResultDetailPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SetFilterListener {

    /**
     * Keys of the header fields that initCommonContent fills from the loaded result and its risk.
     */
    protected static final String FIELD_RISK_NAME_KEY = "riskname";
    protected static final String FIELD_ORG_NAME_KEY = "orgname";
    protected static final String FIELD_PERIOD_KEY = "period";
    protected static final String FIELD_TAX_TYPE_NAME_KEY = "taxtypename";
    protected static final String FIELD_CALCULATE_CYCLE_KEY = "calcycle";
    protected static final String FIELD_RISK_NUMBER_KEY = "number";
    protected static final String FIELD_MODIFY_TIME_KEY = "mofifytime";
    protected static final String FIELD_RISK_LEVEL_KEY = "risklevel";
    protected static final String FIELD_RISK_DESC_KEY = "riskdescall";
    /**
     * Status labels whose visibility initCommonContent sets from the result's level and status.
     */
    protected static final String LABEL_WAIT_STATUS_KEY = "waitstatus";
    protected static final String LABEL_HANDLED_STATUS_KEY = "handled";
    protected static final String LABEL_TRANSMITTING_STATUS_KEY = "transmitting";
    protected static final String LABEL_COLLECTED_STATUS_KEY = "collected";
    /**
     * These keys are also the operate keys that afterDoOperation switches on, so a toolbar
     * operation and its button must share the same key.
     */
    protected static final String BTN_EVALUATE_KEY = "evaluate";
    protected static final String BTN_COLLECT_KEY = "collect";
    protected static final String BTN_MY_COLLECT_KEY = "mycollect";
    protected static final String BTN_CANCEL_COLLECT_KEY = "uncollect";
    protected static final String BTN_TRANSMIT_KEY = "transmit";
    protected static final String BTN_RECALCULATE_KEY = "recal";
    protected static final String BTN_HANDLE_KEY = "handle";
    protected static final String BTN_CANCEL_HANDLE_KEY = "undo";
    protected static final String BTN_REFRESH_KEY = "refresh";
    protected static final String BTN_HANDLE_RESULT_LIST_KEY = "handleresultlist";
    protected static final String IMAGE_RISK_IMAGE_KEY = "riskimage";
    protected static final String ENTRY_POLICIES_KEY = "policies";
    /**
     * This key names both the custom show parameter and the page cache entry.
     */
    protected static final String CACHE_RESULT_ID_KEY = "resultid";
    /**
     * Page cache entry holding the comma-joined ids of the label controls added by the last
     * initLabel call, so the next call can remove them first.
     */
    protected static final String CACHE_LABEL_ID_KEY = "labelKey";

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no result id the page is left empty.
        Long resultId = getResultId();
        if (resultId == null) {
            return;
        }
        // Cached as a string because the page cache stores strings; recalculate, handle and the
        // other actions turn it back into a long with Long.parseLong.
        getPageCache().put(CACHE_RESULT_ID_KEY, resultId.toString());
        // The id is cached before initData so that anything initData or the subclass hook triggers
        // can already read it.
        initData(resultId);
    }

    /**
     * Returns null when the custom parameter is absent. Otherwise the value is cast straight to
     * Long, so the caller must pass a Long (a boxed Integer would fail the cast).
     */
    protected Long getResultId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object result = map.get(CACHE_RESULT_ID_KEY);
        if (result == null) {
            return null;
        }
        return (Long) result;
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册itemclick事件
        this.addItemClickListeners("toolbar");
        // 注册策略超链接
        EntryGrid entryGrid = this.getControl(ENTRY_POLICIES_KEY);
        // Makes hyperLinkClick receive clicks on the policy rows that initPolicies creates.
        entryGrid.addHyperClickListener(this);
        // 注册点击事件
        this.addClickListeners("policydetail","labelaptitle");
        // Registered on every request, and only when a result id exists, because setFilter reads
        // that parameter without a null check.
        if (getResultId() != null) {
            BillList billListAp = getControl("billlistap");
            billListAp.addSetFilterListener(this);
        }
    }

    /**
     * Loads the result once and passes the same object to each step. The subclass hook runs last,
     * after the shared fields are set.
     */
    private void initData(Long resultId) {
        //查询风险识别结果
        DynamicObject riskResultObject = getRiskResultDynamicObject(resultId);
        //初始化页面图片
        initImage();
        // 初始化标签
        initLabel(riskResultObject);
        //通用内容初始化
        initCommonContent(riskResultObject);
        //其他业务内容初始化
        initOtherBizContent(riskResultObject);
    }

    private void initImage() {
        //图片赋值
        updateImageControlImageUrl("indeximg", "/kingdee/taxc/images/pc/riskresult/title_3.png");
        // Each call pushes a fixed image path into the named image control's metadata through
        // updateImageControlImageUrl.
        updateImageControlImageUrl("orgimg", "/kingdee/taxc/images/pc/riskresult/company_3.png");
        updateImageControlImageUrl("dateimg", "/kingdee/taxc/images/pc/riskresult/date_3.png");
        updateImageControlImageUrl("taxtypeimg", "/kingdee/taxc/images/pc/riskresult/taxtype_3.png");
        updateImageControlImageUrl("policyimg", "/kingdee/taxc/images/pc/riskresult/policy_3.png");
    }

    /**
     * 初始化标签
     *
     * @param riskResultObject
     */
    private void initLabel(DynamicObject riskResultObject) {
        //获取标签列表
        DynamicObjectCollection labelObjectCollection = riskResultObject.getDynamicObject("risk").getDynamicObjectCollection("labelentity");
        //标签数据构造
        List<Map<String, Object>> items = new ArrayList<>();

        // Collects the ids used as control keys for the labels built below. For labels with ids
        // 101 and 102 it yields "101,102", which is stored in the page cache for the next call.
        StringJoiner joiner = new StringJoiner(",");
        for (DynamicObject label : labelObjectCollection) {
            joiner.add(label.getString("id"));
            // Each label control takes the label entry id as its key and the referenced label's
            // name as its text, in 12-size type with the given text and fill colours.
            LabelAp labelAp = LabelUtils.createLabelAp(label.getString("id"), label.getDynamicObject("labelid").getString("name"), 12, "#002273", "#DBEDFF", "400");
            Style labelStyle = new Style();
            LabelUtils.setPadding(labelStyle, "", "", "5px", "5px");
            LabelUtils.setBorder(labelStyle, "1px solid #DBEDFF");
            LabelUtils.setMargin(labelStyle, "", "", "", "12px");
            labelAp.setStyle(labelStyle);
            labelAp.setRadius("10px");
            items.add(labelAp.createControl());
        }
        //标签刷新处理
        Container container = this.getView().getControl("flexpanelap1");
        // On a repeat call (for example after refresh re-creates the data) the labels added
        // earlier are deleted by their cached keys before the new ones are added, so the panel
        // never holds duplicates. An empty cache entry, as after a risk with no labels, deletes
        // nothing.
        String labelId = getPageCache().get(CACHE_LABEL_ID_KEY);
        if (StringUtils.isNotEmpty(labelId)) {
            container.deleteControls(labelId.split(","));
        }
        getPageCache().put(CACHE_LABEL_ID_KEY, joiner.toString());
        container.addControls(items);
    }

    private void initCommonContent(DynamicObject riskResultObject) {
        IDataModel model = this.getModel();
        // The run time is written as text in yyyy-MM-dd HH:mm:ss form into the field keyed
        // mofifytime.
        model.setValue(FIELD_MODIFY_TIME_KEY, DateUtils.format(riskResultObject.getDate("runtime"), "yyyy-MM-dd HH:mm:ss"));
        model.setValue(FIELD_PERIOD_KEY, riskResultObject.getString("datestring"));
        model.setValue(FIELD_ORG_NAME_KEY, riskResultObject.getString("runorg.name"));
        String riskLevelId = riskResultObject.getString("rlevel.id");
        RiskResultLevelEnum riskResultLevelEnum = RiskResultLevelEnum.getEnumByCode(riskLevelId);
        // A custom level has no fixed name in the enum, so its display name comes from the stored
        // level record. Any other level uses the enum's own description.
        String riskLevel = riskResultLevelEnum == RiskResultLevelEnum.CUSTOM_RISK ? riskResultObject.getString("rlevel.name") : riskResultLevelEnum.getName().getDescription();
        model.setValue(FIELD_RISK_LEVEL_KEY, riskLevel);
        // 风险等级图片
        updateImageControlImageUrl(IMAGE_RISK_IMAGE_KEY, riskResultLevelEnum.getImageUrl());
        // 周期内风险组成情况
        model.setValue(FIELD_RISK_DESC_KEY,riskResultObject.getString("riskdesc"));
        DynamicObject riskObject = riskResultObject.getDynamicObject("risk");
        // Risk name, tax types, number, calculation cycle and policies are all skipped when the
        // result has no risk.
        if (riskObject != null) {
            model.setValue(FIELD_RISK_NAME_KEY, riskObject.getString("name"));
            DynamicObjectCollection taxTypes = riskObject.getDynamicObjectCollection("taxtypemul");
            // Tax type names are joined with semicolons: tax types named A and B give "A;B", and
            // no tax types give an empty string.
            model.setValue(FIELD_TAX_TYPE_NAME_KEY, taxTypes.stream().map(v ->  v.getDynamicObject("fbasedataid").getString("name")).
                    collect(Collectors.joining(";")));
            model.setValue(FIELD_RISK_NUMBER_KEY, riskObject.getString("number"));
            // Converts the risk's caltype code into its display message through TimeDeviatedEnum.
            model.setValue(FIELD_CALCULATE_CYCLE_KEY, TimeDeviatedEnum.getMsgByDeviatedType(riskObject.getString("caltype")));
            // 政策
            initPolicies(riskObject);
        }
        String handleStatus = riskResultObject.getString("status");
        List<String> riskLevelIds = Arrays.asList(RiskResultLevelEnum.CALCULATE_ERROR.getCode(), RiskResultLevelEnum.NON_RISK.getCode());
        // An empty level, a calculation error or a no-risk level hides every status label and
        // every handle, transmit and cancel button, leaving only recalculation. The status is not
        // looked at in this case.
        if (EmptyCheckUtils.isEmpty(riskLevelId) || riskLevelIds.contains(riskLevelId)) {
            //等级出错以及不构成判断的时候
            getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY, LABEL_HANDLED_STATUS_KEY, LABEL_TRANSMITTING_STATUS_KEY);
            getView().setVisible(Boolean.FALSE, BTN_HANDLE_KEY, BTN_TRANSMIT_KEY, BTN_CANCEL_HANDLE_KEY);
            getView().setVisible(Boolean.TRUE, BTN_RECALCULATE_KEY);

        } else {
            // Only the three listed status codes change visibility here; any other status keeps
            // the form's default visibility for these controls.
            if (RiskResultStatusEnum.WAIT_HANDLE.getCode().equals(handleStatus)) {
                //待处理
                getView().setVisible(Boolean.TRUE, LABEL_WAIT_STATUS_KEY, BTN_RECALCULATE_KEY, BTN_HANDLE_KEY, BTN_TRANSMIT_KEY);
                getView().setVisible(Boolean.FALSE, LABEL_TRANSMITTING_STATUS_KEY);
                getView().setVisible(Boolean.FALSE, LABEL_HANDLED_STATUS_KEY, BTN_CANCEL_HANDLE_KEY);
            } else if (RiskResultStatusEnum.HANDLED.getCode().equals(handleStatus)) {
                //已处理
                getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY);

                getView().setVisible(Boolean.FALSE, LABEL_TRANSMITTING_STATUS_KEY, BTN_RECALCULATE_KEY, BTN_HANDLE_KEY, BTN_TRANSMIT_KEY);
                getView().setVisible(Boolean.TRUE, BTN_CANCEL_HANDLE_KEY);
            } else if (RiskResultStatusEnum.TRANSMITTING.getCode().equals(handleStatus)) {
                //转交中
                getView().setVisible(Boolean.FALSE, LABEL_WAIT_STATUS_KEY);

                getView().setVisible(Boolean.TRUE, LABEL_TRANSMITTING_STATUS_KEY, BTN_CANCEL_HANDLE_KEY, BTN_RECALCULATE_KEY);
                getView().setVisible(Boolean.FALSE, LABEL_HANDLED_STATUS_KEY);
            }
        }
        // Looks for an evaluation that the current user created for this same risk and this same
        // result.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("riskcode", "=", riskResultObject.getLong("risk.id")))
                .and(new QFilter("riskresultfid", "=", riskResultObject.getString("id")));
        DynamicObject dynamicObject = TctrcRiskEvaluationBusiness.getOneRiskEvaluation(new QFilter[]{filter}, "processstate");
        // When that evaluation's process state is PROCESS_2 the evaluate button is hidden. With no
        // such evaluation, or any other state, the button keeps its default visibility.
        if (dynamicObject != null && ProcessStateEnum.PROCESS_2.getCode().equals(dynamicObject.getString("processstate"))) {
            getView().setVisible(Boolean.FALSE, BTN_EVALUATE_KEY);
        }
    }

    /**
     * Adds one policies entry row per policy of the risk, copying name, URL and articles. Rows are
     * appended, not replaced.
     */
    private void initPolicies(DynamicObject riskObject) {
        DynamicObjectCollection policies = riskObject.getDynamicObjectCollection("policies");
        for (DynamicObject dynamicObject : policies) {
            int index = this.getModel().createNewEntryRow(ENTRY_POLICIES_KEY);
            this.getModel().setValue("policiesname", dynamicObject.get("policiesname"), index);
            this.getModel().setValue("policiesurl", dynamicObject.get("policiesurl"), index);
            this.getModel().setValue("policyarticles", dynamicObject.getString("policyarticles"), index);
        }
    }

    /**
     * The image URL is sent as the imageKey metadata of the control, which the view applies on the
     * client side.
     */
    protected void updateImageControlImageUrl(String imageControlKey, String imageUrl) {
        Map<String, Object> imageUrlMap = new HashMap<>(1);
        imageUrlMap.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(imageControlKey, imageUrlMap);
    }

    /**
     * Called last in initData with the same loaded result, so an implementation can rely on the
     * shared header fields already being set.
     */
    public abstract void initOtherBizContent(DynamicObject riskResultObject);

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked row's policiesurl is opened as-is; a row without a URL passes null to
        // openUrl.
        int rowIndex = evt.getRowIndex();
        String policyUrl = (String) this.getModel().getValue("policiesurl", rowIndex);
        this.getView().openUrl(policyUrl);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Reads the id straight from the show parameters rather than the page cache.
        // registerListener only adds this listener when that parameter exists, which keeps
        // toString from hitting null.
        String resultId = map.get(CACHE_RESULT_ID_KEY).toString();
        List<QFilter> qFilters = evt.getQFilters();
        // Restricts the embedded bill list to rows whose resultid matches this page's result. The
        // filter is appended to those already in the event, so other filters still apply.
        qFilters.add(new QFilter("resultid", "=", resultId));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A null or failed operation result stops here, so none of the actions below runs after a
        // failed validation.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()){
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case BTN_RECALCULATE_KEY:
                //重新计算
                recalculate();
                break;
            case BTN_HANDLE_KEY:
                //处理指引录入
                handle();
                break;
            case BTN_CANCEL_HANDLE_KEY:
                //撤销处理
                cancelHandle();
                break;
            case BTN_TRANSMIT_KEY:
                //转交
                transmit();
                break;
            case BTN_HANDLE_RESULT_LIST_KEY:
                //查看反馈信息
                showHandleResultList();
                break;
            case BTN_EVALUATE_KEY:
                evaluate();
                break;
            default:
                break;
        }
    }

    /**
     * Recalculates the risk for this result. Once the org and enable checks pass, it records the
     * recalculation, recomputes the score, level and description, saves, and refreshes.
     */
    private void recalculate() {
        long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        DynamicObject riskResultObject = getRiskResultDynamicObject(resultId);
        if (riskResultObject == null) {
            return;
        }
        // When the org check returns true the method stops without saving anything.
        if (OrgCheckUtil.checkById(this.getView(), riskResultObject.getString("runorg.id"), "tctrc", "tctrc_risk_run_list")) {
            return;
        }
        DynamicObject risk = riskResultObject.getDynamicObject("risk");
        String enable = risk.getString("enable");
        // A risk whose enable value is not the YES code, compared ignoring case, cannot be
        // recalculated; the user gets a tip and nothing is saved.
        if (!enable.equalsIgnoreCase(BooleanEnum.YES.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("风险已被禁用，不能重新计算。","AbstractResultPlugin_23","taxc-tctrc-formplugin"));
            return;
        }
        // 记录操作记录(先记录，再计算)
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctrc_handle_entity");
        // The handle record is saved before the calculation runs, so it exists even if the
        // calculation throws afterwards.
        DynamicObject riskHandleDynamicObject = new DynamicObject(mainEntityType);
        riskHandleDynamicObject.set("result", RiskHandleResultEnum.RECALCULATE.getCode());
        String riskHandleRiskResult = getRiskHandleRiskResult(riskResultObject);
        riskHandleDynamicObject.set("riskresult",
                "null".equals(riskHandleRiskResult) ? getFormatNoValueString() : riskHandleRiskResult);
        riskHandleDynamicObject.set("type", "rgcl");
        riskHandleDynamicObject.set("time", new java.util.Date());
        riskHandleDynamicObject.set("handler", RequestContext.get().getCurrUserId());
        riskHandleDynamicObject.set("resultid", riskResultObject.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{riskHandleDynamicObject});
        String startDate = riskResultObject.getString("startdate");
        String endDate = riskResultObject.getString("enddate");
        // Lets the calculation cycle rewrite the result's date strings from the stored start and
        // end dates before the risk is recalculated.
        this.setDateStrByCalTypeSingle(riskResultObject, startDate, endDate);
        String riskNumber = risk.getString("number");
        String orgId = riskResultObject.getString("runorg.id");
        // startDate is passed both as the second-to-last and the third-to-last argument; the
        // returned map supplies json, risklevel, riskscore, riskdesc, result and the two error
        // flags read below.
        Map<String, String> calculateResultMap = RiskCalSerivce.calRisk(riskResultObject.getString("id"),
                ElementSqlService.queryAllEnableEleInfoMap(), risk.getString("risktype"),
                orgId, riskNumber, startDate, startDate, endDate);
        riskResultObject.set("json", calculateResultMap.get("json"));
        riskResultObject.set("lastupdateby", RequestContext.get().getCurrUserId());
        riskResultObject.set("runtime", new java.util.Date());
        riskResultObject.set("rlevel", calculateResultMap.get("risklevel"));
        riskResultObject.set("riskscore", calculateResultMap.get("riskscore"));
        riskResultObject.set("riskdesc", calculateResultMap.get("riskdesc"));
        riskResultObject.set("result", calculateResultMap.get("result"));
        //如果出现除数为0，将风险等级设置为计算失败
        if ("true".equals(calculateResultMap.get("isDenominatorZero"))) {
            riskResultObject.set("isdenominatorzero", Boolean.TRUE);
            riskResultObject.set("rlevel", RiskResultLevelEnum.CALCULATE_ERROR.getCode());
            //描述清空
            riskResultObject.set("riskdesc", "");

        } else {
            riskResultObject.set("isdenominatorzero", Boolean.FALSE);
        }
        //如果出现空字段，将风险等级设置为计算失败
        if ("true".equals(calculateResultMap.get("isEmptyField"))) {
            riskResultObject.set("isemptyfield", Boolean.TRUE);
            riskResultObject.set("rlevel", RiskResultLevelEnum.CALCULATE_ERROR.getCode());
            //描述清空
            riskResultObject.set("riskdesc", "");
        } else {
            riskResultObject.set("isemptyfield", Boolean.FALSE);
        }
        //非数值类型有筛选出空字段的情况
        List<String> filterFieldValueList = ListUtils.stringToList(calculateResultMap.get("filterFieldValueList"));
        if (filterFieldValueList != null) {
            for (String filterFieldValue : filterFieldValueList) {
                if (StringUtils.isEmpty(filterFieldValue)) {
                    riskResultObject.set("isemptyfield", Boolean.TRUE);
                    break;
                }
            }
        }
        // Any status except the CHANING code is reset to TO_DO, so a handled result becomes
        // pending again after recalculation.
        if (!DealStatusEnum.CHANING.getCode().equalsIgnoreCase(riskResultObject.getString("status"))) {
            riskResultObject.set("status", DealStatusEnum.TO_DO.getCode());
        }
        riskResultObject.set("dealresult", "1");
        SaveServiceHelper.save(new DynamicObject[]{riskResultObject});
        refresh();
    }

    /**
     * Number-type risks are represented by their result value; every other risk type is
     * represented by the json text. The same choice feeds the handle record, the handle pop-up and
     * the transmit pop-up.
     */
    private String getRiskHandleRiskResult(DynamicObject riskResultObject) {
        String riskType = riskResultObject.getString("risk.risktype");
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            return riskResultObject.getString("result");
        }
        return riskResultObject.getString("json");
    }

    protected String getFormatNoValueString() {
        return ResManager.loadKDString("无数据","AbstractResultPlugin_28","taxc-tctrc-formplugin");
    }


    /**
     * Converts the two date strings to dates and asks CalUtils for the date windows of the
     * result's caltype. RiskService then writes the date strings of each window onto the result
     * object, which is changed in place and not saved here.
     */
    public void setDateStrByCalTypeSingle(DynamicObject riskResultObject, String startDateStr, String endDateStr) {

        String calType = riskResultObject.getString("caltype");
        //开始结束日期
        Date startDate = kd.taxc.tctrc.common.util.DateUtils.stringToDate(startDateStr);
        Date endDate = kd.taxc.tctrc.common.util.DateUtils.stringToDate(endDateStr);
        List<Map<String, Date>> dateList = CalUtils.getCalDate(calType, startDate, endDate);
        for (Map<String, Date> dateMap : dateList) {
            RiskService.setDateStrByCalType(calType, dateMap, riskResultObject);
        }
    }

    private void handle() {
        long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        String selectProperties = "risk.id,risk.risktype,result,json,transmit.id,status";
        // Loads only the fields needed for the transmit check and the pop-up parameters.
        DynamicObject riskResultObject = RiskResultBusiness.queryDataById(resultId, selectProperties);
        // getLong on an empty reference returns 0, which never equals a real user id.
        long transmit = riskResultObject.getLong("transmit.id");
        // While a result is being transmitted, only the user it was transmitted to may enter
        // handling guidance; anyone else gets a business exception and no pop-up.
        if (RiskResultStatusEnum.TRANSMITTING.getCode().equals(riskResultObject.getString("status")) &&
                RequestContext.get().getCurrUserId() != transmit) {
            throw new KDBizException(ResManager.loadKDString("“转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。","AbstractRiskResultDetailPlugin_0","taxc-tctrc-formplugin"));
        }
        Map<String, Object> customMap = new HashMap<>(5);
        customMap.put("resultid", resultId);
        customMap.put("riskId", riskResultObject.get("risk.id"));
        customMap.put("riskType", riskResultObject.get("risk.risktype"));
        customMap.put("riskResult", getRiskHandleRiskResult(riskResultObject));
        Map<String, Object> openHandlePageParam = getOpenHandlePageParam();
        // Subclass parameters are merged last, so a key they share with the map above (such as
        // resultid) takes the subclass value.
        if (MapUtils.isNotEmpty(openHandlePageParam)) {
            customMap.putAll(openHandlePageParam);
        }
        // The pop-up opens modally with this plugin as its callback owner.
        PageShowCommon.showForm(ShowType.Modal, "tctrc_risk_result_handle", this.getView(), customMap, this);
    }

    /**
     * 获取打开指引页面的参数
     * @return
     */
    protected abstract Map<String, Object> getOpenHandlePageParam();

    /**
     * 获取打开转交页面的参数
     * @return
     */
    protected abstract Map<String, Object> getOpenTransmitPageParam();

    private void cancelHandle() {
        long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        // A missing result ends silently, with no message and no confirmation.
        DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId, "id,risk,status,transmit");
        if (null == riskResultObject) {
            return;
        }
        // undoCheck runs before the confirmation, so a result it rejects never reaches
        // confirmCallBack.
        RiskDealUtil.undoCheck(riskResultObject);
        // The callback id "undo" must match the id that confirmCallBack checks; changing one
        // without the other silently drops the cancellation.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("undo", this);
        this.getView().showConfirm(ResManager.loadKDString("“取消处理”后的风险数据可以重新录入处理指引也可以重新计算，确定继续取消吗？","AbstractResultPlugin_24","taxc-tctrc-formplugin"),
                MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    private void transmit() {
        long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        String selectProperties = "status,transmit.id,risk.risktype,result,json,runorg";
        DynamicObject riskResultObject = RiskResultBusiness.queryDataById(resultId, selectProperties);
        // checkRecord validates the result for the TRANSMIT action before anything is opened.
        RiskDealUtil.checkRecord(riskResultObject, RiskHandlerEnum.TRANSMIT);
        Map<String, Object> customMap = new HashMap<>(2);
        customMap.put("resultid", resultId);
        customMap.put("json", getRiskHandleRiskResult(riskResultObject));
        customMap.put("runorg", riskResultObject.getString("runorg"));
        // As in handle, subclass parameters are merged last and override matching keys.
        Map<String, Object> openTransmitPageParam = getOpenTransmitPageParam();
        if (MapUtils.isNotEmpty(openTransmitPageParam)) {
            customMap.putAll(openTransmitPageParam);
        }
        PageShowCommon.showForm(ShowType.Modal, RiskHandlerEnum.TRANSMIT.getFormId(), this.getView(), customMap, this);
    }

    /**
     * Opens the modal feedback list for this result; it needs only the id.
     */
    private void showHandleResultList() {
        long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        Map<String, Object> customMap = new HashMap<>(1);
        customMap.put("resultid", resultId);
        PageShowCommon.showForm(ShowType.Modal, "tctrc_handle_result_list", this.getView(), customMap, this);
    }

    private void evaluate() {
        long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId);
        // Puts the evaluation parameters into the map returned for this page's own show parameter
        // rather than into a new map.
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        customMap.put("user", RequestContext.get().getCurrUserId());
        // The risk id is passed as a one-element list under the key number.
        customMap.put("number", Stream.of(riskResultObject.getLong("risk.id")).collect(Collectors.toList()));
        customMap.put("datasource", "1");//风险识别结果
        customMap.put("orgid", riskResultObject.getString("runorg.id"));
        customMap.put("riskname", riskResultObject.getString("risk.name"));
        customMap.put("stars", "");
        PageShowCommon.showForm(ShowType.Modal, "tctrc_evaluation_frame", this.getView(), customMap, this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the refresh item is handled here; every other toolbar item is handled through
        // afterDoOperation.
        String key = evt.getItemKey();
        if (BTN_REFRESH_KEY.equals(key)) {
            refresh();
        }
    }

    /**
     * Runs the form's refresh operation so the page reloads from saved data after an action
     * changes it.
     */
    private void refresh() {
        getView().invokeOperation("refresh");
    }

    @Override
    public void click(EventObject evt) {
        // Clicks from sources that are not controls are ignored.
        if (!(evt.getSource() instanceof Control)) {
            return;
        }
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("policydetail".equals(controlKey)) {
            // Uses the currently focused policies row, so the dialog shows that row's articles,
            // captioned with that row's policy name.
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_POLICIES_KEY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_POLICIES_KEY, index);
            String msg = entryRowEntity.getString("policyarticles");
            String caption = String.format(ResManager.loadKDString("依据%s","AbstractResultPlugin_18","taxc-tctrc-formplugin"), entryRowEntity.getString("policiesname"));
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tctrc_policy_dialog");
            param.setCaption(caption);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("msg",msg);
            this.getView().showForm(param);
        }else if ("labelaptitle".equals(controlKey)){
            // Shows the risk description already held in the model, not re-read from the database.
            String msg = (String)this.getModel().getValue(FIELD_RISK_DESC_KEY);
            String caption = ResManager.loadKDString("风险提示","AbstractResultPlugin_19","taxc-tctrc-formplugin");
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tctrc_policy_dialog");
            param.setCaption(caption);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("msg",msg);
            this.getView().showForm(param);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on the "undo" confirmation and only when the user answers Yes; any other
        // answer leaves the result unchanged.
        if ("undo".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            long resultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
            DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId, "id,risk,status,transmit,json,result");
            // Setting the status back to TO_DO allows guidance to be entered or the risk
            // recalculated again, as the confirmation text says.
            riskResultObject.set("status", DealStatusEnum.TO_DO.getCode());
            SaveServiceHelper.save(new DynamicObject[]{riskResultObject});
            // The cancellation is logged as a separate handle record that stores the current user,
            // the time, the result id and the same riskresult representation used by recalculate.
            DynamicObject riskResultHandleObject = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_result_handle");
            riskResultHandleObject.set("handler", RequestContext.get().getCurrUserId());
            riskResultHandleObject.set("result", RiskHandleResultEnum.CANCEL_HANDLE.getCode());
            riskResultHandleObject.set("time", new java.util.Date());
            riskResultHandleObject.set("resultid", resultId);
            riskResultHandleObject.set("handletype", "rgcl");
            String riskHandleRiskResult = getRiskHandleRiskResult(riskResultObject);
            riskResultHandleObject.set("riskresult", riskHandleRiskResult);
            SaveServiceHelper.save(new DynamicObject[]{riskResultHandleObject});
            refresh();
        }
    }

    /**
     * Loads the full result by id. It is used by both initData and recalculate, so overriding it
     * changes what both of them see.
     */
    protected DynamicObject getRiskResultDynamicObject(Long resultId) {
        return RiskResultBusiness.getDataById(resultId);
    }

    protected void showMessage(IFormView view,String message){
        // The message is shown only when the given view is not empty, so passing null is a no-op.
        if (EmptyCheckUtils.isNotEmpty(view)){
            view.showTipNotification(message);
        }
    }
}
