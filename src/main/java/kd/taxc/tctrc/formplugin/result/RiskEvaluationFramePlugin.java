/*
 * Collects a one-choice rating and free-text feedback for one or more risk codes and saves them as
 * tctrc_risk_evaluation_new records. afterCreateNewData reads the opener's custom params and
 * preselects a rating. When codes are given, it also loads the user's matching evaluation to fill
 * in the form and caches that evaluation's id. Clicking either image sets the stars field and
 * highlights that image. submit validates the input, builds or reloads one record per risk code,
 * saves them together, and returns the rating to the parent before closing.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.tctrc.TctrcRiskEvaluationBusiness;
import kd.taxc.tctrc.common.enums.ProcessStateEnum;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.RiskEvalutionUtils;

/**
* 描述：风险评价框插件
*/
public class RiskEvaluationFramePlugin extends AbstractFormPlugin {
   /**
    * 提交按钮
    */
   private static final String BTN_OK_KEY = "btnsubmit";
   /**
    * Control keys of the two rating images; they are also the values passed to showImage to choose
    * which image is highlighted.
    */
   private static final String IMAGE_NORMAL_KEY = "normal";
   private static final String IMAGE_HAPPY_KEY = "happy";
   /**
    * Used both as a custom param key and as a model field key. "1" maps to the normal image and
    * any other non-empty value maps to the happy one.
    */
   public static final String PARAM_STARS_KEY = "stars";
   public static final String PARAM_NUMBER_KEY = "number";

   private static final String URL_NORMAL_IMAGE = "/kingdee/taxc/images/pc/riskresult/normal.png";
   private static final String URL_NORMAL_SELECTED_IMAGE = "/kingdee/taxc/images/pc/riskresult/normal_selected.png";
   private static final String URL_HAPPY_IMAGE = "/kingdee/taxc/images/pc/riskresult/happy.png";
   private static final String URL_HAPPY_SELECTED_IMAGE = "/kingdee/taxc/images/pc/riskresult/happy_selected.png";
   private static final String FIELD_ADVICE_INPUT_KEY = "adviceinput";
   @Override
   public void registerListener(EventObject e) {
       // Clicks on the submit button and on both images all reach click.
       this.addClickListeners(BTN_OK_KEY, IMAGE_NORMAL_KEY, IMAGE_HAPPY_KEY);
   }
   @Override
   public void afterCreateNewData(EventObject e) {
       Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

       // 如果有参数，则显示样式
       String evaluation = "";
       // A stars param that is present but empty leaves evaluation empty, so both images show as
       // unselected.
       if (customParams.containsKey(PARAM_STARS_KEY) && StringUtils.isNotEmpty(customParams.get(PARAM_STARS_KEY).toString())) {
           String stars = customParams.get(PARAM_STARS_KEY).toString();
           this.getView().getModel().setValue("stars", stars);
           evaluation = stars.equals("1") ? IMAGE_NORMAL_KEY : IMAGE_HAPPY_KEY;
       }
       this.showImage(evaluation);
       // Without risk codes there is nothing to look up, so only the preset rating is shown.
       if(!customParams.containsKey(PARAM_NUMBER_KEY)){
           return;
       }

       List<Long> numberList= (List<Long>) customParams.get(PARAM_NUMBER_KEY);
       if(CollectionUtils.isEmpty(numberList)){
           return;
       }
       // 回显风险评价
       QFilter filter=new QFilter("creator","=",RequestContext.get().getCurrUserId())
       .and(new QFilter("riskcode","in",numberList))
       .and(new QFilter("riskresultfid","=",customParams.get("resultid").toString()))
       .and(new QFilter("processstate","!=","2"));
       DynamicObject riskEvaluation= TctrcRiskEvaluationBusiness.getOneRiskEvaluation(new QFilter[]{filter},"evaluation,id,feeback,processresult,processcontent,processstate");
       if(riskEvaluation==null){
           return;
       }
       String processState=riskEvaluation.getString("processstate");
       // Only an evaluation in the PROCESS_1 state has its id cached, so submit updates that
       // record. For other states the values are shown, but submit saves a new record.
       if (ProcessStateEnum.PROCESS_1.getCode().equals(processState)){
           this.getPageCache().put("ids",String.valueOf(riskEvaluation.get("id")));
       }
       this.getModel().setValue(FIELD_ADVICE_INPUT_KEY,riskEvaluation.getString("feeback"));
       // The stored evaluation overrides any stars param given by the opener.
       evaluation = riskEvaluation.getString("evaluation").equals("1") ? IMAGE_NORMAL_KEY : IMAGE_HAPPY_KEY;
       this.getModel().setValue("stars", riskEvaluation.getString("evaluation"));
       this.showImage(evaluation);
   }

   /**
    * An empty key resets both images; a key that is neither image changes nothing.
    */
   private void showImage(String evaluation) {
       if (StringUtils.isEmpty(evaluation)) {
           this.updateImageControlImageUrl(IMAGE_NORMAL_KEY, URL_NORMAL_IMAGE);
           this.updateImageControlImageUrl(IMAGE_HAPPY_KEY, URL_HAPPY_IMAGE);
       } else if (evaluation.equals(IMAGE_NORMAL_KEY)) {
           this.updateImageControlImageUrl(IMAGE_NORMAL_KEY, URL_NORMAL_SELECTED_IMAGE);
           this.updateImageControlImageUrl(IMAGE_HAPPY_KEY, URL_HAPPY_IMAGE);
       } else if (evaluation.equals(IMAGE_HAPPY_KEY)) {
           this.updateImageControlImageUrl(IMAGE_NORMAL_KEY, URL_NORMAL_IMAGE);
           this.updateImageControlImageUrl(IMAGE_HAPPY_KEY, URL_HAPPY_SELECTED_IMAGE);
       }

   }

   /**
    * Replaces the image control's imageKey metadata at runtime, which swaps the picture shown.
    */
   private void updateImageControlImageUrl(String imageControlKey, String imageUrl) {
       Map<String, Object> imageUrlMap = new HashMap(1);
       imageUrlMap.put("imageKey", imageUrl);
       this.getView().updateControlMetadata(imageControlKey, imageUrlMap);
   }

   @Override
   public void click(EventObject evt) {
       Control control = (Control)evt.getSource();
       String key = control.getKey();
       switch(key) {
           case IMAGE_HAPPY_KEY:
           case IMAGE_NORMAL_KEY:
               this.showImage(key);
               // The happy image stores "0" and the normal image stores "1", the same codes that
               // afterCreateNewData reads.
               this.getModel().setValue(PARAM_STARS_KEY,key.equals(IMAGE_HAPPY_KEY) ? "0" : "1");
               break;
           case BTN_OK_KEY:
               this.submit();
               break;
           default:
               break;
       }

   }

   private void submit() {
       IDataModel model = this.getModel();
       String starLevel = (String)model.getValue(PARAM_STARS_KEY);
       // A rating is required, and feedback is also required when the rating is "1".
       if (StringUtils.isEmpty(starLevel)) {
           this.getView().showTipNotification(ResManager.loadKDString("请先给出评价和建议再提交。",
                   "TctrcEvalutionFramePlugin_5",
                   "taxc-tctrc-formplugin"));
       } else {
           String advice = (String)model.getValue(FIELD_ADVICE_INPUT_KEY);
           if ("1".equals(starLevel) && StringUtils.isEmpty(advice)) {
               this.getView().showTipNotification(ResManager.loadKDString("请维护意见反馈内容。",
                       "TctrcEvalutionFramePlugin_4",
                       "taxc-tctrc-formplugin"));
           } else {
               // The cached ids string is turned into a list by ListUtils.stringToList and matched
               // to risk codes by position. Code i reuses id i when one exists; otherwise a new
               // record is built. For example, with codes [11, 12] and one cached id, code 11
               // updates that record and code 12 gets a new one.
               String ids=this.getPageCache().get("ids");
               List<String> idList= ListUtils.stringToList(ids);
               DynamicObject dynamicObject = null;
               Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
               List<Long> numberList = (List)customMap.get(PARAM_NUMBER_KEY);
               String datasource=(String)customMap.get("datasource");
               if(CollectionUtils.isEmpty(numberList)){
                   this.getView().showTipNotification(ResManager.loadKDString("请先选中风险再进行评价。",
                           "TctrcEvalutionFramePlugin_6",
                           "taxc-tctrc-formplugin"));
                   return;
               }
               List<DynamicObject> saveObjects=new ArrayList<>(numberList.size());
               for (int i = 0; i < numberList.size(); i++) {
               String id =null;
               if (idList!=null&&i < idList.size()) {
                   id=idList.get(i);
                   }
                   Long numberId = numberList.get(i);
                   if (StringUtils.isNotEmpty(id)){
                       dynamicObject = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluationBusSin(id);
                   }else{
                       // New records take their number from the code rule helper; reused records
                       // keep the number they already have.
                       dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_evaluation_new");
                       String number = RiskEvalutionUtils.getCodeRuleNumber();
                       dynamicObject.set("number", number);

                   }
                   String orgId = (String)customMap.get("orgid");
                   // orgid must be a numeric string in the custom params or parseLong throws.
                   dynamicObject.set("orgid", Long.parseLong(orgId));
                   dynamicObject.set("creator", RequestContext.get().getUserId());
                   dynamicObject.set("feeback", advice);
                   dynamicObject.set("evaluation", starLevel);
                   // Any rating other than "0" or "1" keeps processstate as the empty string.
                   String processstate="";
                   //评价为满意并且反馈框为空
                   if ("0".equals(starLevel)&&StringUtils.isEmpty(advice)){
                           processstate=ProcessStateEnum.PROCESS_0.getCode();
                       //评价为满意且反馈框有内容，或评价为一般
                   }else if (("0".equals(starLevel)&&StringUtils.isNotEmpty(advice))||"1".equals(starLevel)){
                           processstate=ProcessStateEnum.PROCESS_1.getCode();
                   }
                   dynamicObject.set("processstate", processstate);
                   dynamicObject.set("datasource", datasource);
                   dynamicObject.set("riskcode", numberId);
                   String riskName = (String)customMap.get("riskname");
                   dynamicObject.set("riskname", riskName);
                   // modifytime takes the form's createdatefield value, not the time of the save.
                   dynamicObject.set("modifytime", this.getModel().getValue("createdatefield"));
                   // resultid is cast to Long here, so the opener must pass a Long.
                   Long riskResultId= (Long) customMap.get("resultid");
                  dynamicObject.set("riskresultfid",riskResultId);
                   saveObjects.add(dynamicObject);
               }
               // All records are saved in one call, after the loop has prepared every code.
               SaveServiceHelper.save(saveObjects.toArray(new DynamicObject[saveObjects.size()]));
               // The parent receives the rating and a submited flag, and then the form closes.
               HashMap<String, Object> map = new HashMap(2);
               map.put("starLevel", starLevel);
               map.put("submited", Boolean.TRUE);
               this.getView().returnDataToParent(map);
               this.getView().close();
           }
       }
   }
}
