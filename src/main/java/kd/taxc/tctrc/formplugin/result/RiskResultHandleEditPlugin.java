/*
 * Drives the manual handling form for one risk result. On creation it copies the caller's
 * parameters into the page cache, sets the result to normal and fills the handling advice from the
 * guidance entries of the risk definition. It refills that advice whenever the result field
 * changes. The two face images switch their pictures and open a modal evaluation frame with a
 * preset star value, and the history link opens past handling records. On save it stamps handler,
 * time, handling type and risk result onto the record; after a successful save it marks the risk
 * result done, refreshes the parent and closes.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.riskdefinition.RiskDefinitionBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandleGuidanceEnum;
import kd.taxc.tctrc.common.enums.RiskHandleResultEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.PageShowCommon;

public class RiskResultHandleEditPlugin extends AbstractFormPlugin {

    /**
     * Optional in the caller's parameters; it is read only for number-type risks, where it picks
     * between the higher and lower guidance sets.
     */
    public static final String CACHE_HIGHER_STANDARD_VALUE_KEY = "isHigherStandardValue"; // 高于标准值标志,缓存中

    public static final String CACHE_RISK_TYPE_KEY = "riskType"; // 风险类型,缓存中

    public static final String CACHE_RISK_ID_KEY = "riskId"; // 风险定义id,缓存中

    public static final String CACHE_RISK_RESULT_KEY = "riskResult"; // 风险结果
                                                                     // ,缓存中
    public static final String CACHE_RESULT_ID_KEY = "resultid";

    private static final String IMAGE_NORMAL_KEY = "normal"; // 正常标志控件

    private static final String IMAGE_HAPPY_KEY = "happy"; // 开心标志控件

    private static final String URL_NORMAL_IMAGE = "/kingdee/taxc/images/pc/riskresult/normal.png"; // 正常标志-未选中图片路径

    private static final String URL_NORMAL_SELECTED_IMAGE = "/kingdee/taxc/images/pc/riskresult/normal_selected.png"; // 正常标志-已选中图片路径

    private static final String URL_HAPPY_IMAGE = "/kingdee/taxc/images/pc/riskresult/happy.png"; // 开心标志-未选中图片路径

    private static final String URL_HAPPY_SELECTED_IMAGE = "/kingdee/taxc/images/pc/riskresult/happy_selected.png"; // 开心标志-已选中图片路径

    @Override
    public void afterCreateNewData(EventObject e) {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 赋值resultId
        final Object resultId = customParams.get(CACHE_RESULT_ID_KEY);
        // Writes the caller's result id into the handle record itself, which links the saved
        // record to its risk result.
        this.getModel().setValue(CACHE_RESULT_ID_KEY, resultId);
        // 初始化正常,开心图片标志
        this.updateImageControlImageUrl(IMAGE_NORMAL_KEY, URL_NORMAL_IMAGE);
        this.updateImageControlImageUrl(IMAGE_HAPPY_KEY, URL_HAPPY_IMAGE);
        // The cache must be filled before setHandleOptionDefaultValue runs, since it reads the
        // risk type, risk id and flag from the cache, and the guidance choice also reads the
        // result set next.
        this.setPageCache(customParams);
        // 初始化风险结果为正常
        this.getModel().setValue("result", RiskHandleResultEnum.NORMAL.getCode());
        this.setHandleOptionDefaultValue();
    }

    /**
     * 设置页面缓存
     * 
     * @param customParams map
     */
    private void setPageCache(Map<String, Object> customParams) {
        // resultid, riskType, riskId and riskResult are required and stored as strings; calling
        // toString on a missing one throws.
        this.getPageCache().put(CACHE_RESULT_ID_KEY, customParams.get(CACHE_RESULT_ID_KEY).toString());
        if (customParams.containsKey(CACHE_HIGHER_STANDARD_VALUE_KEY)) {
            this.getPageCache().put(CACHE_HIGHER_STANDARD_VALUE_KEY,
                customParams.get(CACHE_HIGHER_STANDARD_VALUE_KEY).toString());
        }
        this.getPageCache().put(CACHE_RISK_TYPE_KEY, customParams.get(CACHE_RISK_TYPE_KEY).toString());
        this.getPageCache().put(CACHE_RISK_ID_KEY, customParams.get(CACHE_RISK_ID_KEY).toString());
        this.getPageCache().put(CACHE_RISK_RESULT_KEY, customParams.get(CACHE_RISK_RESULT_KEY).toString());
    }

    /**
     * 处理建议设置默认值
     */
    private void setHandleOptionDefaultValue() {
        // Picks the guidance set from the risk type and the current result, then loads the risk
        // definition using the form id tied to the risk type. Each guidance entry becomes a
        // numbered line: two entries "A" and "B" give "1.A", a line break, then "2.B".
        String riskType = this.getPageCache().get(CACHE_RISK_TYPE_KEY);
        RiskTypeEnum riskTypeEnum = RiskTypeEnum.getEnumByKey(riskType);
        RiskHandleGuidanceEnum guidanceEnum = getRiskHandleGuidanceEnum(riskTypeEnum);
        // 查询风险定义信息
        Long riskId = Long.parseLong(this.getPageCache().get(CACHE_RISK_ID_KEY));
        DynamicObject riskObject = RiskDefinitionBusiness.getDataById(riskTypeEnum.getFormid(), riskId);
        // 拼接处理建议文本
        DynamicObjectCollection guidanceCollection = riskObject.getDynamicObjectCollection(guidanceEnum.getDocumentKey());
        StringJoiner joiner = new StringJoiner("\r\n");
        int index = 1;
        for (DynamicObject guidance : guidanceCollection) {
            joiner.add(index++ + "." + guidance.getString(guidanceEnum.getGuidanceContentKey()));
        }
        this.getModel().setValue("handleoption", joiner.toString());
        // 刷新视图
        this.getView().updateView("handleoption");
    }

    /**
     * 获取风险处理建议类型枚举
     * 
     * @param riskTypeEnum riskTypeEnum
     * @return 风险处理建议类型
     */
    private RiskHandleGuidanceEnum getRiskHandleGuidanceEnum(RiskTypeEnum riskTypeEnum) {
        // Number-type risks choose among four sets using the higher-than-standard flag and the
        // result; any other risk type uses only the higher pair. Example: a number risk flagged
        // YES whose result is not normal gets HIGHER_RISK.
        String result = this.getModel().getValue("result").toString();
        if (RiskTypeEnum.NUMBER == riskTypeEnum) {
            boolean isHigherStandardValue = this.getPageCache().get(CACHE_HIGHER_STANDARD_VALUE_KEY).equals(BooleanEnum.YES.getCode());
            if (isHigherStandardValue) {
                return RiskHandleResultEnum.NORMAL.getCode().equals(result) ? RiskHandleGuidanceEnum.HIGHER_NORMAL : RiskHandleGuidanceEnum.HIGHER_RISK;
            } else {
                return RiskHandleResultEnum.NORMAL.getCode().equals(result) ? RiskHandleGuidanceEnum.LOWER_NORMAL : RiskHandleGuidanceEnum.LOWER_RISK;
            }
        } else {
            return RiskHandleResultEnum.NORMAL.getCode().equals(result) ? RiskHandleGuidanceEnum.HIGHER_NORMAL
                : RiskHandleGuidanceEnum.HIGHER_RISK;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(IMAGE_NORMAL_KEY, IMAGE_HAPPY_KEY, "history");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case IMAGE_NORMAL_KEY: {
                // Selecting one face resets the other to its unselected picture, so only one shows
                // as selected at a time.
                this.updateImageControlImageUrl(IMAGE_NORMAL_KEY, URL_NORMAL_SELECTED_IMAGE);
                this.updateImageControlImageUrl(IMAGE_HAPPY_KEY, URL_HAPPY_IMAGE);
                this.openEvaluationForm("1"); // 风险标志正常,设置为一星
                break;
            }
            case IMAGE_HAPPY_KEY: {
                this.updateImageControlImageUrl(IMAGE_NORMAL_KEY, URL_NORMAL_IMAGE);
                this.updateImageControlImageUrl(IMAGE_HAPPY_KEY, URL_HAPPY_SELECTED_IMAGE);
                this.openEvaluationForm("0"); // 风险标志为开心,设置为0星
                break;
            }
            case "history": {
                // 处理建议历史
                Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();

                // The caller's parameters are passed through unchanged to the history form.
                PageShowCommon.showForm(ShowType.Modal, "tctrc_handle_history", this.getView(), customMap, this);
                break;
            }
        }
    }

    /**
     * Replaces an image control's picture by updating its client metadata under imageKey.
     */
    private void updateImageControlImageUrl(String imageControlKey, String imageUrl) {
        Map<String, Object> imageUrlMap = new HashMap<>(1);
        imageUrlMap.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(imageControlKey, imageUrlMap);
    }

    /**
     * Reads the risk id, org id and risk name from the risk result, then adds them to the form's
     * parameter map along with the current user, data source "1" and the star value. The
     * evaluation frame then opens modally with this plugin as its callback target. When the result
     * isn't found, number is an empty list and the org and name are empty strings.
     */
    public void openEvaluationForm(String star) {
        // 获取风险结果信息
        long resultId = Long.parseLong(this.getPageCache().get(CACHE_RESULT_ID_KEY));
        DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId);
        List<Long> numberList = new ArrayList<>(1);
        String orgId = "";
        String riskName = "";
        if (riskResultObject != null) {
            // 流程中只允许选中评价单条数据
            numberList.add(riskResultObject.getLong("risk.id"));
            orgId = riskResultObject.getString("runorg.id");
            riskName = riskResultObject.getString("risk.name");
        }

        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        customMap.put("user", RequestContext.get().getCurrUserId());
        customMap.put("number", numberList);
        customMap.put("datasource", "1"); // 数据来源
        customMap.put("orgid", orgId);
        customMap.put("riskname", riskName);
        customMap.put("stars", star);
        PageShowCommon.showForm(ShowType.Modal, "tctrc_evaluation_frame", this.getView(), customMap, this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation fills these fields, just before it runs, so the saved record
        // carries the current user, the time and the fixed handling type "rgcl".
        if (args.getSource() instanceof Save) {
            this.getModel().setValue("handler", RequestContext.get().getCurrUserId());
            this.getModel().setValue("time", new Date());
            this.getModel().setValue("handletype", "rgcl");
            // The risk result is taken from the cache as the caller passed it.
            this.getModel().setValue("riskresult", this.getPageCache().get(CACHE_RISK_RESULT_KEY));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the result replaces the advice text with the matching guidance, which discards
        // any manual edits.
        if (e.getProperty().getName().equals("result")) {
            this.setHandleOptionDefaultValue();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After the handle record is saved, its id, handler, time and result are copied onto the
        // risk result, which is set to DONE. Then the parent refreshes and this form closes. A
        // failed save leaves the result and the form as they are.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            long resultId = Long.parseLong(this.getPageCache().get(CACHE_RESULT_ID_KEY));
            DynamicObject riskResultObject = RiskResultBusiness.getDataById(resultId);
            final IDataModel model = this.getModel();
            riskResultObject.set("modifier", model.getValue("handler"));
            riskResultObject.set("modifydate", model.getValue("time"));
            riskResultObject.set("dealresult", model.getValue("result"));
            // handleid links the risk result to the handle record that was just saved, using the
            // id the model holds after the save.
            riskResultObject.set("handleid", model.getValue("id"));
            // 设置已处理状态
            riskResultObject.set("status", DealStatusEnum.DONE.getCode());
            SaveServiceHelper.save(new DynamicObject[] { riskResultObject });
            // 刷新父页面,关闭当前页面
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().close();
        }
    }
}
