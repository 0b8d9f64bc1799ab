/*
 * Backs a two-level rating form for one risk result. Before binding, and again when a child form
 * closes with the evaluation action id, the current user's earlier evaluation is loaded into the
 * page. Clicking a star icon switches which icons show and writes "0" or "1" into the stars field.
 * The submit button checks the rating, feedback and risk code, then edits the loaded record or
 * creates a new one, saves it and reloads. The page cache key "ids" carries the loaded record's id
 * from loading to submitting, so an evaluation that was loaded is edited rather than created
 * again.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.tctrc.TctrcRiskEvaluationBusiness;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.RiskEvalutionUtils;

import org.apache.commons.collections.CollectionUtils;

public class RiskNewEvalutionPlugin extends AbstractFormPlugin {
	
	/**
	 * Entity name used both for creating new evaluation records and as the close-callback action
	 * id that triggers a reload.
	 */
	private static final String TCTRC_RISK_EVALUATION_NEW = "tctrc_risk_evaluation_new";
	//星级
	private static final String STAR_LEVEL = "starlevel";
	//评价
	private static final String EVALUATION = "evaluation";
	//评价
	private static final String STARS = "stars";
	//建议
	private static final String ADVICE = "advice";
	//编码
	private static final String NUMBER = "number";
	//风险定义主键id
	private static final String RISKCODE = "riskcode";
	//用户id
	private static final String USER = "user";
	//类型问题类型还是数字类型
	private static final String TYPE = "type";
	//建议反馈
	private static final String ADVICE_INPUT = "adviceinput";
	//分录
	private static final String KEY_ENTRY = "entryentity";
	//修改时间
	private static final String MODIFY_TIME = "modifydatefield";
	//创建时间
	private static final String CREATE_TIME = "createdatefield";
	
    @Override
    public void registerListener(EventObject e) {      
        // Each star has a plain icon key and an "_l" variant key; click maps both keys of a pair
        // to the same rating.
        this.addClickListeners("vectorap11", "vectorap_l11", "vectorap12","vectorap_l12","vectorap13","vectorap_l13","vectorap14","vectorap_l14","vectorap15","vectorap_l15");
        this.addClickListeners("vectorap111", "vectorap_l111", "vectorap121","vectorap_l121","vectorap131","vectorap_l131","vectorap141","vectorap_l141","vectorap151","vectorap_l151"); 
        this.addClickListeners("btnsubmit","btncancel");    
       
    }
    @Override
    public void afterCreateNewData(EventObject e) {
    	// The process result panels start hidden; displayProcess shows them only for a record
    	// whose process state is "2".
    	this.getView().setVisible(Boolean.FALSE, "flexpanelap29","flexpanelap291");
    }

    /**
     * Loading here puts the stored feedback and rating into the model before the first render.
     */
    public void beforeBindData(EventObject e) {  
    	initEvalution();
    }
 
    
    /**
     * Looks up the evaluation made by the current user for the risk in the numberid field and the
     * result id passed by the caller. With no match the form keeps its defaults and the "ids"
     * cache entry is left as it was. numberid must hold a numeric string and resultid a Long, or
     * parsing fails.
     */
    private void initEvalution() {
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();   
        String number = (String) this.getView().getModel().getValue("numberid");  
    	Long riskResultId = (Long) customMap.get("resultid");
    	String userId = RequestContext.get().getUserId();
        // The user and risk code filters compare as longs, while the result id is compared by its
        // string form.
        QFilter q = new QFilter("creator","=",Long.parseLong(userId)).and(new QFilter("riskcode","=",Long.parseLong(number))).and(new QFilter("riskresultfid","=",String.valueOf(riskResultId)));
    	DynamicObject dynamicObject = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluationQue(q);	
    	if(dynamicObject == null) {
    		return;
    	}
    	// Cached so that btnSubmit edits this record instead of creating another.
    	this.getPageCache().put("ids", String.valueOf(dynamicObject.get("id")));
  	    this.getModel().setValue(ADVICE_INPUT, dynamicObject.getString("feeback"));
  	    String evaluation  = dynamicObject.getString("evaluation");
  	    String processresult = dynamicObject.getString("processresult");
  	    String processcontent = dynamicObject.getString("processcontent");
  	    String processstate = dynamicObject.getString("processstate");
  	    // Stored ratings start at 0 and displayStar starts at 1: a stored "0" gives
  	    // displayStar(1), which writes "0" back to stars, and a stored "1" gives displayStar(2). A
  	    // non-numeric evaluation throws here.
  	    displayStar(Integer.parseInt(evaluation) + 1);
  	    displayProcess(processresult, processcontent, processstate);
    }
    
    private void displayProcess(String processresult,String processcontent,String processstate) { 
    	// State "2" shows the process result and content and hides the button toolbar. States "0"
    	// and "1", which btnSubmit sets, change nothing here.
    	if("2".equals(processstate)) {
    		this.getView().setVisible(Boolean.TRUE, "flexpanelap29","flexpanelap291");
    		this.getView().getModel().setValue("processresult", processresult);
    		this.getView().getModel().setValue("processcontent", processcontent); 
    		this.getView().setVisible(Boolean.FALSE, "buttontool");
    		
    	}
    }
   
	@Override
	public void click(EventObject evt) {		
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
        //星级评价    
		case "vectorap11":
		case "vectorap_l11":
			this.displayStar(1);
			break;
		case "vectorap12":
		case "vectorap_l12":
			this.displayStar(2);
			break;
		//提交反馈	
		case "btnsubmit":
			// The risk code comes from the model's number field, not from the custom parameters;
			// btnSubmit rejects an empty one.
			String numbers = (String) this.getModel().getValue(NUMBER);
		    this.btnSubmit(numbers);
		    break;
		case "btncancel":
			// Cancel only swaps panel visibility; nothing typed is cleared or saved.
			this.getView().setVisible(Boolean.FALSE, "myevaluationflexup");
			this.getView().setVisible(Boolean.TRUE, "myevaluationflexdown");
			this.getView().setVisible(Boolean.FALSE, "myevaluationedit");
			break;
		default:
			break;
	   }
    }
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Reload only when the closed child used the evaluation entity as its action id, so other
		// child forms don't overwrite the fields.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), TCTRC_RISK_EVALUATION_NEW)) {
			initEvalution();
		}
	}
	
	//评价星级
	public void displayStar(int star) {
        // Maps a star count starting at 1 to a stored value starting at 0 and shows the icons as
        // mirror images: star 1 hides vectorap11 and vectorap_l12 and shows the other two, and
        // star 2 does the opposite. Any other value changes nothing and leaves stars as it was.
        IDataModel model = this.getModel();   
		switch (star) {      
        // 一星展示         
        case 1:
        	model.setValue("stars", "0");
            this.getView().setVisible(Boolean.FALSE, "vectorap11","vectorap_l12");
            this.getView().setVisible(Boolean.TRUE, "vectorap_l11","vectorap12");
            break;
        // 二星展示        
        case 2:
        	model.setValue("stars", "1");
            this.getView().setVisible(Boolean.FALSE, "vectorap_l11","vectorap12");
            this.getView().setVisible(Boolean.TRUE, "vectorap11","vectorap_l12");
            break;
		default:
            break;
        }
	}   
	
	//提交保存
		private void btnSubmit(String numbers) {
			// Checks run in order: the feedback rule below, then an empty rating, then an empty
			// risk code. Each failure shows a tip and returns before anything is saved. On success
			// the record is saved, a success tip shows and the form reloads.
			IDataModel model = this.getModel();
			String starLevel = (String) model.getValue(STARS);
			String advice = (String) model.getValue(ADVICE_INPUT);
			//评价为1且无反馈内容不允许提交
			if ("1".equals(starLevel) && StringUtils.isEmpty(advice)) {
				this.getView().showTipNotification(ResManager.loadKDString("请维护意见反馈内容。", "RiskNewEvalutionPlugin_0",  "taxc-tctrc-formplugin"));
				return;
			} 
			if(StringUtils.isEmpty(starLevel)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先给出评价和建议再提交。", "RiskNewEvalutionPlugin_1",  "taxc-tctrc-formplugin"));
				return;
			}
			// The cached id exists only if initEvalution found a record; an id of only whitespace
			// is treated as absent.
			String ids  = this.getPageCache().get("ids");	
			List<String> idList = new ArrayList<String>();
		    if (null != ids && 0 < ids.trim().length()) {
		    	idList.add(ids);
		    }
		    DynamicObject dynamicObject = null;//评估反馈
		    Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();		 
		    // numberList holds at most one entry, so the loop below runs once or not at all;
		    // idList is paired with it by index.
		    List<String> numberList = new ArrayList<>();
		    if (StringUtils.isNotEmpty(numbers)) {
		    	numberList.add(numbers);
		    }
		 // 风险编码不能为空  
			if(CollectionUtils.isEmpty(numberList)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选中风险再进行评价。", "RiskNewEvalutionPlugin_2",  "taxc-tctrc-formplugin"));
				return;
			}
		    for (int i = 0; i < numberList.size(); i++) {
	            String id = null;
	            //已有评价则编辑
	            if(    idList != null && i < idList.size()) {
	            	id = idList.get(i); 	
	            }      
	            // Editing an existing record overwrites only creator, feedback, evaluation, modify
	            // time and the process state below.
	            if(StringUtils.isNotEmpty(id)) {
	            	dynamicObject = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluationBusSin(id);	
	            	dynamicObject.set("creator",RequestContext.get().getUserId());
	    			dynamicObject.set("feeback", advice);
	    			dynamicObject.set(EVALUATION, starLevel); 
	    			dynamicObject.set("modifytime", new Date());     		            	
	            }else {
	            	dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTRC_RISK_EVALUATION_NEW);
	            	// Creating a record reads orgid, riskname, datasource, resultid and number
	            	// from the caller's parameters; resultid must be a non-null Long for the
	            	// filter below.
	            	String orgid  = (String)customMap.get("orgid");
	            	String riskname  = (String)customMap.get("riskname");
	            	String datasource  = (String)customMap.get("datasource");
	            
	            	Long riskResultId = (Long) customMap.get("resultid");
	            	QFilter riskResultFilter =  new QFilter("riskresultfid","=",riskResultId.toString());
	            	QFilter datasourceFilter =  new QFilter("datasource","=",datasource);
	            	QFilter creatorFilter =  new QFilter("creator","=",Long.parseLong(RequestContext.get().getUserId()));		    	
	        		// Duplicate guard: one evaluation per user, result and data source. When one
	        		// already exists, nothing is saved and the form isn't reloaded.
	        		DynamicObject existingEvaluation = TctrcRiskEvaluationBusiness.getTctrcRiskEvaluationBusSin2(riskResultFilter.and(datasourceFilter).and(creatorFilter));
	        		if(existingEvaluation != null) {
	        			this.getView().showTipNotification(ResManager.loadKDString("当前用户已提交一条风险评价，无需重复提交。", "RiskNewEvalutionPlugin_3",  "taxc-tctrc-formplugin"));
						return;
	        		}
	            	// orgid is optional and is stored as a long only when it is non-empty; a
	            	// non-numeric value throws.
	            	if(EmptyCheckUtils.isNotEmpty(orgid)) {			
	            		dynamicObject.set("orgid", Long.parseLong(orgid));
	            	}
	            	dynamicObject.set("creator",RequestContext.get().getUserId());
	    			dynamicObject.set("feeback", advice);
	    			dynamicObject.set(EVALUATION, starLevel);    			       							
	    			// A new code-rule number is generated only for new records; edits keep their
	    			// stored number.
	    			String number = RiskEvalutionUtils.getCodeRuleNumber();			
	    			dynamicObject.set(NUMBER, number);   
	    			dynamicObject.set("datasource", datasource); 
	    			// The risk code is read from the caller's number parameter as a Long, not from
	    			// the model field used for the check above.
	    			dynamicObject.set(RISKCODE, (Long) customMap.get(NUMBER));     
	    			dynamicObject.set("riskname", riskname);
	    			dynamicObject.set("modifytime", new Date());  
	    			dynamicObject.set("riskresultfid",riskResultId);
	    		  
	            }	    	
	            // Derived state, for a new or an edited evaluation: "0" with no feedback gives "0".
	            // "0" with feedback, or "1", gives "1". Empty ratings were rejected above.
	            String processstate = "";
	            if("0".equals(starLevel) && StringUtils.isEmpty(advice)) {
	               processstate = "0";
	            }else if(("0".equals(starLevel) && StringUtils.isNotEmpty(advice)) || "1".equals(starLevel) ) {
	               processstate = "1";
	            }
	            dynamicObject.set("processstate", processstate);
		    	DynamicObject[] dynamicObjects = { dynamicObject};
		    	// Each record is saved on its own inside the loop.
		    	SaveServiceHelper.save(dynamicObjects);
		    }
	       this.getView().showSuccessNotification(ResManager.loadKDString("评价成功。", "RiskNewEvalutionPlugin_4", "taxc-tctrc-formplugin"));
		   // Reloading re-reads the saved record and caches its id, so a second submit edits it
		   // instead of hitting the duplicate guard.
		   this.initEvalution();
		}
}
