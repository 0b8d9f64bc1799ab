/*
 * Drives the result page of a numeric risk: it shows the risk's benchmark and result value, marks
 * which deviation row the result falls in, and lets the user drill down through the risk element's
 * formula. loadCustomControlMetas runs initTargetThroughFormula, which loads the run result named
 * by the "resultid" custom parameter. That method writes tips, error messages, serialized formulas
 * and a default element key back into the show parameters, and injects a trace panel of element
 * boxes with their stored values. afterCreateNewData and initOtherBizContent later read those
 * parameters to show messages, fill the value fields and rebuild the risk-level entry. Clicks on
 * element labels arrive through onGetControl and expand or collapse a nested formula trace, with
 * the open one remembered in the page cache; click handles the drill-through to an element info
 * form and the switch of the highlighted "label_" control.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.element.ElementBusiness;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.riskdefinition.RiskNumberBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.business.tdm.TdmElementGroupBusiness;
import kd.taxc.tctrc.business.tdm.TdmElementResultBusiness;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * Inherits showMessage, getFormatNoValueString, getCalNoValueMessage, showElementInfoForm and the
 * CACHE_RESULT_ID_KEY page-cache key from its parent, all of which are used below.
 */
public class RiskNumberResultPlugin extends AbstractRiskResultNumberAndVerifyPlugin implements RowClickEventListener, ClickListener {

    private static final Log LOGGER = LogFactory.getLog(RiskNumberResultPlugin.class);
    private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";
    private static final String FIELD_RISK = "risk";
    private static final String FIELD_ASSIGNORG = "assignorg";
    private static final String FIELD_RUNORG = "runorg";
    private static final String FIELD_PLANNUMBER = "plannumber";
    private static final String FIELD_RESULT = "result";
    /**
     * Level id of a result whose level could not be calculated; initRiskLevelShow colors no row
     * for such a result, even when the value falls inside a row's range.
     */
    private static final String RISK_LEVEL_CAL_ERROR = "4";
    /**
     * Formula item type for an element reference. In the loops below type "2" is an operator and
     * type "3" a constant; items of other types get no box.
     */
    private static final String FORMULA_TYPE_ELEMENT="1";
    /**
     * resultshow value that checkDisplayType and the row ranges in initRiskLevelShow treat as a
     * ratio shown in percent.
     */
    private static final String TYPE_RATE = "2";	
    /**
     * Border codes on a deviation row: "1" excludes the bound itself and "2" includes it.
     * analyzeOffSetBorder treats any other code as a side that is never satisfied.
     */
    private static final String BORDER_NO_INCLUDE = "1";
    private static final String BORDER_INCLUDE = "2";
    
    /**
     * Background gradient per risk level id for a matched deviation row. Level "0" maps to an
     * empty string, and ids not listed give null; both are passed on to the client unchanged.
     */
    private static final Map<String,String> RISK_SHOW_COLOR = new HashMap<>();
    static {
    	RISK_SHOW_COLOR.put("3", "linear-gradient(90deg,rgba(19,199,245,0.1) 0%,rgba(19,199,245,0.5) 50%,rgba(19,199,245,0.1) 100%)");
    	RISK_SHOW_COLOR.put("2", "linear-gradient(90deg,rgba(86,141,255,0.1) 0%,rgba(86,141,255,0.5) 50%,rgba(86,141,255,0.1) 100%)");
    	RISK_SHOW_COLOR.put("1", "linear-gradient(90deg,rgba(255,125,120,0.1) 0%,rgba(255,125,120,0.5) 50%,rgba(255,125,120,0.1) 100%)");
    	RISK_SHOW_COLOR.put("0", "");
    }
    
    /**
     * Id of the form container that receives the formula trace items built in setFormula.
     */
    private static final String FLEX_METRICS_TRACE_KEY = "metricstrace";
    /**
     * Prefix of the clickable element-name labels in the trace. Keys are prefix + elementId + "_"
     * + UUID, or prefix + elementId + "_" + resultId + "_" + UUID for the risk's own element.
     * Because a UUID has hyphens and no underscores, split("_") gives four or five parts. Part 2
     * is the element id, and five parts with a numeric part 3 identify the risk element's label.
     */
    private static final String PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY = "indextrace_elementname_";
    /**
     * Page-cache key holding the element-name label whose trace is open; onGetControl uses it to
     * collapse the old trace or to toggle the same one off.
     */
    private static final String CACHE_CURRENT_SELECT_ELEMENT_KEY = "curselectelementkey";
    /**
     * Prefix of the placeholder panels that receive an expanded trace (prefix + elementId, plus
     * "_" + resultId for the risk) and also of the expandable name labels inside a trace. The
     * element-label prefix begins with this same text, so onGetControl must test that longer
     * prefix first.
     */
    private static final String PREFIX_INDEX_TRACE_FLEX_KEY = "indextrace_";
    private static final String PREFIX_COMPARE_ITEM_ELEMENT_LABEL_KEY="compareitemelement_";
	/**
	 * Shows at most one calculation message left in the custom parameters by showErrorMsg, and the
	 * empty-field message wins over the zero-denominator one. The "isfirst" marker is present in
	 * the page cache only while the parent logic and this message run.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
	    getPageCache().put("isfirst", "isfirst");
	    super.afterCreateNewData(e);
	    Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
	    	if(EmptyCheckUtils.isNotEmpty(map.get("isemptyfielderrormsg"))) {
	    		showMessage(getView(), String.valueOf(map.get("isemptyfielderrormsg")));
	    	}else if(EmptyCheckUtils.isNotEmpty(map.get("isdenominatorzeroerrormsg"))) {
	    		showMessage(getView(), String.valueOf(map.get("isdenominatorzeroerrormsg")));
	    	}
	    	getPageCache().remove("isfirst");
	    }

	    /**
	     * Turns Refresh into reopening the same form in the current page with the same page id and
	     * parameters, then cancels the default refresh. The whole load path, including metadata
	     * injection and initOtherBizContent, therefore runs again on fresh data. Other operations
	     * pass through untouched.
	     */
	    @Override
	    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	        if (args.getSource() instanceof Refresh) {
	            FormShowParameter formShowParameter = getView().getFormShowParameter();
	            formShowParameter.setPageId(getView().getPageId());
	            formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
	            getView().showForm(formShowParameter);
	            args.setCancel(true);
	        }
	    }
    
    /**
     * Trims the trailing zeros of a decimal string, then a dangling point: "12.5000" becomes
     * "12.5" and "3.000" becomes "3". A null string, or one with no point after the first
     * character, comes back unchanged, so "100" keeps its zeros.
     */
    public String replace(String s) {

		if (null != s && s.indexOf('.') > 0) {
			// 去掉多余的0
			s = s.replaceAll("0+?$", "");
			// 如最后一位是.则去掉
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}

    /**
     * 初始化风险等级展示
     * 
     * @param bmvalue
     * @param resultValue
     * @param dyRisk
     * @param riskLevel
     * @param pianchaList
     */
    private void initRiskLevelShow(BigDecimal bmvalue,Object resultValue,DynamicObject dyRisk, String riskLevel, List<DynamicObject> pianchaList) {
    	/**
    	 * 数值如何展示部分
    	 * */
		String resultShow = dyRisk.getString("resultshow");
		// resultshow "1" shows plain numbers with 4 decimals. Any other value is treated as a
		// ratio and shown times 100 with 2 decimals, half-up rounding. For example
		// 0.12345 is shown as 12.35.
		if ("1".equals(resultShow)) {// 数值形式
			// Numeric mode: both percent signs are hidden and the benchmark is written without
			// scaling.
			getView().setVisible(Boolean.FALSE, "percentleft");//这个只有比值才显示
			getView().setVisible(Boolean.FALSE, "percentright");
			getModel().setValue("bmvalue", bmvalue);
			// An empty result shows the no-value text instead of a number; otherwise the value
			// goes through BigDecimalUtil.setScale with 4.
			getModel().setValue("resultvalue",EmptyCheckUtils.isEmpty(resultValue)?getFormatNoValueString():BigDecimalUtil.setScale(resultValue,4));
		} else {// 比值形式
			// Ratio mode hides the left percent sign only when there is no result, because the
			// no-value text is shown in its place; the right sign stays visible.
			if(EmptyCheckUtils.isEmpty(resultValue)) {
				getView().setVisible(Boolean.FALSE, "percentleft");
			}
			getView().setVisible(Boolean.TRUE, "percentright");
			// bmvalue is multiplied directly, so it must not be null; initOtherBizContent passes
			// zero when no deviation row supplies one.
			getModel().setValue("bmvalue", bmvalue.multiply(BigDecimalUtil.toBigDecimal(100)).setScale(2, RoundingMode.HALF_UP));
			getModel().setValue("resultvalue",EmptyCheckUtils.isEmpty(resultValue)?getFormatNoValueString():BigDecimalUtil.toBigDecimal(resultValue)
					.multiply(BigDecimalUtil.toBigDecimal(100)).setScale(2, RoundingMode.HALF_UP));
		}
		/**
		 * 风险等级展示部分
		 * */
		boolean isRisk=false;
		// With no deviation rows, the entry keeps whatever rows it had. Otherwise it is cleared
		// and rebuilt with one row per deviation row, in list order. A matched row resets isRisk,
		// so every row whose range holds the offset is colored, not just the first. When riskLevel
		// is "4", the first match leaves isRisk true, and that row and all later ones stay grey.
		if (EmptyCheckUtils.isNotEmpty(pianchaList)) {
			getModel().deleteEntryData("entryrisk");
			for (DynamicObject dos : pianchaList) {
				Object offsetResult =null;
				String offsetType = dos.getString("offset");
				String benchMarking=dos.getString("benchmarking1");
				// Benchmark of this row as a double, used to shift absolute ranges into the bounds
				// shown on screen.
				double bmValue = BigDecimalUtil.toBigDecimal(dos.get("bmvalue1")).doubleValue();
				int index = getModel().createNewEntryRow("entryrisk");
				String range = dos.getString("range");
				String rangemax = dos.getString("rangemax");
				// Open bounds are written as infinity symbols before
				// RiskCalSerivce.getRangeValueString converts the range text.
				if (range == null) {
					range = "-∞";
				}
				if (rangemax == null) {
					rangemax = "+∞";
				}
				range=RiskCalSerivce.getRangeValueString(range);
				rangemax=RiskCalSerivce.getRangeValueString(rangemax);
				String levelid = dos.getString("rlevel.id");
				String levelname = dos.getString("rlevel.name");
				getModel().setValue("grade", levelname, index);
				// Offset type "2" is a relative deviation in percent, and any other type is the
				// absolute difference. With result 1.2 and benchmark 1.0, type "2" gives 20.0 and
				// other types give 0.2, worked out in decimals so a result on a border lands on it.
				// A benchmarking value other than "1" leaves offsetResult null, so the row can never match.
				if ("2".equals(offsetType)) {
					if("1".equals(benchMarking)) {
						offsetResult =EmptyCheckUtils.isEmpty(resultValue)?"null":RiskCalSerivce.getOffset(String.valueOf(resultValue), dos.get("bmvalue1"), offsetType);
					}
				}else {
					if("1".equals(benchMarking)) {
						offsetResult =EmptyCheckUtils.isEmpty(resultValue)?"null":RiskCalSerivce.getOffset(String.valueOf(resultValue), dos.get("bmvalue1"), offsetType);
					}
				}
				
				// Shown lower bound: a value at or below Integer.MIN_VALUE is kept as the open
				// end, and a relative type "2" range is shown as stored. Any other type shows
				// benchmark plus range, so benchmark 1.0 with range -0.2 shows 0.8.
				BigDecimal bigDecimalRange=BigDecimalUtil.toBigDecimal(range).compareTo(BigDecimal.valueOf(Integer.MIN_VALUE))<=0
						?BigDecimalUtil.toBigDecimal(range)
						:"2".equals(offsetType)?BigDecimalUtil.toBigDecimal(range)
						:BigDecimal.valueOf(bmValue).add(BigDecimalUtil.toBigDecimal(range));
				// Same rule for the upper bound, with Integer.MAX_VALUE and above as the open end;
				// benchmark 1.0 with rangemax 0.3 shows 1.3.
				BigDecimal bigDecimalRangemax=BigDecimalUtil.toBigDecimal(rangemax).compareTo(BigDecimal.valueOf(Integer.MAX_VALUE))>=0
						?BigDecimalUtil.toBigDecimal(rangemax)
						:"2".equals(offsetType)?BigDecimalUtil.toBigDecimal(rangemax)
						:BigDecimal.valueOf(bmValue).add(BigDecimalUtil.toBigDecimal(rangemax));
				// Zero is written as "0" whatever its scale; other values lose their trailing
				// zeros through replace.
				String rangeString=bigDecimalRange.compareTo(BigDecimal.ZERO)==0?"0":replace(String.valueOf(bigDecimalRange));
				String rangemaxString = bigDecimalRangemax.compareTo(BigDecimal.ZERO)==0?"0":replace(String.valueOf(bigDecimalRangemax));
				// Open lower ends become "-∞", either by size or when the converted range text is
				// exactly Integer.MIN_VALUE.
				if (bigDecimalRange.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE))<=0) {
					rangeString = "-∞";
				}
				if(String.valueOf(Integer.MIN_VALUE).equals(range)) {
					rangeString = "-∞";
				}
				if (bigDecimalRangemax.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE))>=0) {
					rangemaxString = "+∞";
				}
				
				// Percent versions of the same bounds, used only for ratio display.
				String rangeString100=bigDecimalRange.compareTo(BigDecimal.ZERO)==0?"0":rangeString;
				String rangemaxString100 = bigDecimalRangemax.compareTo(BigDecimal.ZERO)==0?"0":rangemaxString;
				

				// For offset type "1", the absolute bound is a ratio and is multiplied by 100
				// through BigDecimalUtil.multiplyObject, so 0.15 is shown as 15 with a percent
				// sign. Other types already hold percent numbers and only get the sign.
				if (offsetType.equalsIgnoreCase("1")) {
					rangeString100 = BigDecimalUtil.multiplyObject(rangeString100, new BigDecimal(100), 2).toPlainString() + "%";
					rangemaxString100 = BigDecimalUtil.multiplyObject(rangemaxString100, new BigDecimal(100), 2).toPlainString() + "%";
				}else {
					rangeString100 = rangeString100 + "%";
					rangemaxString100 = rangemaxString100 + "%";
				}
				
				//风险值设置问无穷时候的展示
				if (bigDecimalRange.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE))<=0) {
					// The open ends are set again because the percent step above would have scaled
					// them or appended a percent sign.
					rangeString100 = "-∞";
				}
				if (bigDecimalRangemax.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE))>=0) {
					rangemaxString100 = "+∞";
				}
				// Only resultshow "2" shows percent bounds. Other modes show the bounds at scale 4
				// and leave the infinity symbols as text.
				if (TYPE_RATE.equals(resultShow)) {// 比值形式
					getModel().setValue("range", rangeString100,index);
					getModel().setValue("rangemax", rangemaxString100,index);
				} else {
					if(StringUtil.equals(rangeString, "-∞")) {
						getModel().setValue("range", rangeString,index);
					}else {
						getModel().setValue("range", BigDecimalUtil.setScale(rangeString,4),index);
					}
					if(StringUtil.equals(rangemaxString, "+∞")) {
						getModel().setValue("rangemax", rangemaxString,index);
					}else {
						getModel().setValue("rangemax", BigDecimalUtil.setScale(rangemaxString,4),index);
					}
					
				}
				
				// Both flags start false for every row; they are passed by value, so
				// analyzeOffSetBorder's changes to them never come back.
				boolean isBigThanMinBorder = false;
				boolean isSmallThanMaxBorder = false;
				if(!isRisk) {
					// A missing result is stored as the text "null" in offsetResult, and a row
					// whose benchmarking is not "1" has no offset, so neither can match.
					if(!EmptyCheckUtils.isEmpty(offsetResult) && !"null".equalsIgnoreCase(String.valueOf(offsetResult))) {
						isRisk=analyzeOffSetBorder(isRisk, dos, BigDecimalUtil.toBigDecimal(offsetResult).doubleValue(), isBigThanMinBorder, isSmallThanMaxBorder);
					}else {
						isRisk=false;
					}
				}
				
				// A matched row gets its level gradient on cardentryflex, and the other card parts
				// get empty properties, through the client method setCustomProperties at that row
				// index. isRisk is then reset so the next row is judged on its own.
				if (isRisk && !RISK_LEVEL_CAL_ERROR.equals(riskLevel)) {
					Map<String, Object> propertiesMap = new HashMap(16);
					Map<String, Object> emptyPropertiesMap = new HashMap(16);
					Map<String, Object> pmap = new HashMap(16);
					propertiesMap.put("bgik", RISK_SHOW_COLOR.get(levelid));
					pmap.put("cardentryflex", propertiesMap);
					pmap.put("cardentryflexlevel", emptyPropertiesMap);
					pmap.put("cardentrylineleft", emptyPropertiesMap);
					pmap.put("cardentrylineright", emptyPropertiesMap);
					pmap.put("cardentryflexsmall", emptyPropertiesMap);
					pmap.put("cardentryflexbig", emptyPropertiesMap);
					ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
					client.invokeControlMethod("entryrisk", "setCustomProperties", index, pmap);
					isRisk = false;
				}else {
					// Unmatched rows, and every row when the level is RISK_LEVEL_CAL_ERROR, get a
					// grey gradient on cardentryflex only.
					Map<String, Object> propertiesMap = new HashMap(1);
					propertiesMap.put("bgik", "linear-gradient(90deg,rgba(198,207,226,0.1) 0%,rgba(198,207,226,0.5) 50%,rgba(198,207,226,0.1) 100%)");
					Map<String, Object> pmap = new HashMap(1);
					pmap.put("cardentryflex", propertiesMap);
					ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
					client.invokeControlMethod("entryrisk", "setCustomProperties", index, pmap);
				}
			}
		}
    }

	/**
	 * Decides whether an offset lies inside a row's stored range. It compares against the raw
	 * range values, not the benchmark-shifted bounds shown on screen, since the offset is already
	 * measured from the benchmark. A "-∞" or "+∞" text leaves that side open. With range 10,
	 * rangemax 20, minborder "2" and maxborder "1", offset 10 matches and offset 20 does not.
	 * isRisk is returned unchanged when either side fails, so callers pass false.
	 */
	private boolean analyzeOffSetBorder(boolean isRisk, DynamicObject dos, double offsetResult, boolean isBigThanMinBorder,
			boolean isSmallThanMaxBorder) {
		String minBorder = dos.getString("minborder");
		double rangeMin = RiskCalSerivce.getRangeBigDecimal(dos.getString("range")).doubleValue();
		String rangeString = dos.getString("range");
		String maxBorder = dos.getString("maxborder");
		double rangeMax = RiskCalSerivce.getRangeBigDecimal(dos.getString("rangemax")).doubleValue();
		String rangeMaxString = dos.getString("rangemax");
		if((offsetResult>rangeMin || StringUtils.equals(rangeString, "-∞") ) && BORDER_NO_INCLUDE.equals(minBorder)) {
			isBigThanMinBorder=true;
		}else if((offsetResult>=rangeMin || StringUtils.equals(rangeString, "-∞")) && BORDER_INCLUDE.equals(minBorder)) {
			isBigThanMinBorder=true;
		}
		
		if((offsetResult<rangeMax || StringUtils.equals(rangeMaxString, "+∞")) && BORDER_NO_INCLUDE.equals(maxBorder)) {
			isSmallThanMaxBorder=true;
		}else if((offsetResult<=rangeMax || StringUtils.equals(rangeMaxString, "+∞")) && BORDER_INCLUDE.equals(maxBorder)) {
			isSmallThanMaxBorder=true;
		}
		if (isBigThanMinBorder && isSmallThanMaxBorder) {
			isRisk = true;
		}
		return isRisk;
	}
    
    /**
     * True only when the risk referenced by the run result has resultshow "2"; the run result must
     * reference a risk.
     */
    public boolean checkDisplayType(DynamicObject runResultDynamicObject) {
		boolean isRateDisplay = false;

		DynamicObject risk = runResultDynamicObject.getDynamicObject(FIELD_RISK);
		String displayType = risk.getString("resultshow");
		if (TYPE_RATE.equals(displayType)) {
			isRateDisplay = true;
		}
		return isRateDisplay;
	}
    

    private static int getDiffMonths(Date startDate, Date endDate, Date riskStart) {
        return getDiffMonths(startDate, endDate, riskStart, false);
    }

    /**
     * 查找真实得元素和结果值信息
     */
    private String findTrueEleInfo(String tempEleCode) {
        // The custom parameter "eletruekeys" holds strings of the form code&&&value. The first one
        // whose code equals tempEleCode, ignoring case, is returned whole, and the caller splits
        // it again. A missing parameter raises KDBizException, and no match raises
        // NoSuchElementException from Optional.get.
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        if (EmptyCheckUtils.isEmpty(customMap.get("eletruekeys"))) {
            throw new KDBizException("unknow exception");
        }
        List<String> trueKeys = (List<String>) customMap.get("eletruekeys");
        return trueKeys.stream().filter(v -> {
            String[] arr = v.split("&&&");
            return arr[0].equalsIgnoreCase(tempEleCode);
        }).findFirst().get();
    }

    /**
     * 获取期间集合
     */
    private Map<String, List> getTargetForPeriod(long risk, long runorg, String plannumber, long assignorg, String caltype, Date startDate, Date endDate) {
		// Builds the labels of the recent periods ending at startDate's period and loads the run
		// results for the same risk, plan, orgs and calculation type inside that span. It returns
		// three index-aligned lists: "period", "result" (scale 4, HALF_UP) and "isEmptyField".
		LOGGER.info("开始计算日期集合。");
		List<String> periodList = new ArrayList();
		Map<String, List> mapResult = new HashMap();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		Date start = new Date();
		// Monthly: steps back 12 months, then forward one month at a time, giving the twelve
		// months that end with startDate's month. The first step is month M-11, and its date
		// becomes the query's lower bound.
		if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(caltype)) {
			calendar.add(Calendar.MONTH, -12);
			for (int i = 0; i < 12; ++i) {
				calendar.add(Calendar.MONTH, 1);
				if (i==0) {
					start=calendar.getTime();
				}
				String dd = DateUtils.formatMonth(calendar.getTime());
				periodList.add(dd);
			}
		} else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(caltype)) {
			// Every month maps to its quarter here, because the calendar can land on any month.
			Map<String, String> quarterStr = new HashMap<String, String>() {
				{
					put("01", "Q1");
					put("02", "Q1");
					put("03", "Q1");
					put("04", "Q2");
					put("05", "Q2");
					put("06", "Q2");
					put("07", "Q3");
					put("08", "Q3");
					put("09", "Q3");
					put("10", "Q4");
					put("11", "Q4");
					put("12", "Q4");
				}
			};
			// Quarterly: steps back 12 months, then makes four steps of 3, giving the four
			// quarters ending with startDate's quarter.
			calendar.add(Calendar.MONTH, -12);
			for (int i = 0; i < 4; ++i) {
				calendar.add(Calendar.MONTH, 3);
				if (i==0) {
					start=calendar.getTime();
				}
				String dd = DateUtils.format(calendar.getTime());
				String[] timeStr = dd.split("-");
				String year = timeStr[0];
				String month = timeStr[1];
				periodList.add(year + "-" + quarterStr.get(month));
			}
		} else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(caltype)) {
			// Half-yearly: steps back 12 months, then makes two steps of 6, giving the previous
			// half and startDate's half; month 7 and later counts as the second half.
			calendar.add(Calendar.MONTH, -12);
			for (int i = 0; i < 2; ++i) {
				calendar.add(Calendar.MONTH, 6);
				if (i==0) {
					start=calendar.getTime();
				}
				String dd = DateUtils.format(calendar.getTime());
				String[] timeStr = dd.split("-");
				String year = timeStr[0];
				String half = Integer.parseInt(timeStr[1]) >= 7 ? ResManager.loadKDString("下半", "FigureTargetResultPlugin_15", "taxc-tctrc-formplugin") : ResManager.loadKDString("上半", "FigureTargetResultPlugin_16", "taxc-tctrc-formplugin");
				periodList.add(String.format(ResManager.loadKDString("%s年", "FigureTargetResultPlugin_6", "taxc-tctrc-formplugin"), year + half));
			}
		} else {
			// Yearly, and any unknown caltype: steps back two years, then makes two steps of one,
			// giving the previous year and startDate's year.
			calendar.add(Calendar.YEAR, -2);
			for (int i = 0; i < 2; ++i) {
				calendar.add(Calendar.YEAR, 1);
				if (i==0) {
					start=calendar.getTime();
				}
				String dd = DateUtils.format(calendar.getTime());
				String[] timeStr = dd.split("-");
				String year = timeStr[0];
				periodList.add(String.format(ResManager.loadKDString("%s年", "FigureTargetResultPlugin_6", "taxc-tctrc-formplugin"), year));
			}
		}
		// Results are matched on risk, plan number, run org, assigning org and caltype. startdate
		// must be on or after the first period, and enddate on or before the last day of endDate's
		// month.
		QFilter qrisk = new QFilter("risk", "=", risk);
		QFilter qplannumber = new QFilter("plannumber", "=", plannumber);
		QFilter qrunorg = new QFilter("runorg", "=", runorg);
		QFilter qassignorg = new QFilter("assignorg", "=", assignorg);
		QFilter qDate = new QFilter("startdate", ">=", start);
		QFilter enddata = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
		QFilter qcaltype = new QFilter("caltype", "=", caltype);
		qDate.and(enddata);
		QFilter[] qcoll = new QFilter[]{qrisk, qplannumber, qrunorg, qassignorg, qDate, qcaltype};
		// Only result, startdate and isemptyfield are loaded. Each row is turned into the same
		// kind of label as periodList so it can be looked up by period.
		DynamicObject[] dArr = BusinessDataServiceHelper.load("tctrc_risk_run_result", "result,startdate,isemptyfield", qcoll);
		Map<String, String> emptyFieldMap = new HashMap(dArr.length);
		Map<String, String> map = new HashMap(dArr.length);

	
		for (DynamicObject d : dArr) {
			String dateStr = DateUtils.format(d.getDate("startdate"));
			if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(caltype)) {
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String month = timeStr[1];
				dateStr = year + "-" + month;
			} else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(caltype)) {
				// Only the first month of each quarter is mapped, so a stored startdate in any
				// other month gets a label ending in "null" and matches no period.
				Map<String, String> quarterStr = new HashMap<String, String>() {
					{
						put("01", "Q1");
						put("04", "Q2");
						put("07", "Q3");
						put("10", "Q4");
					}
				};
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String month = timeStr[1];
				dateStr = year + "-" + quarterStr.get(month);
			} else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(caltype)) {
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String half = Integer.parseInt(timeStr[1]) >= 7 ? ResManager.loadKDString("下半", "FigureTargetResultPlugin_15", "taxc-tctrc-formplugin") : ResManager.loadKDString("上半", "FigureTargetResultPlugin_16", "taxc-tctrc-formplugin");
				dateStr = String.format(ResManager.loadKDString("%s年", "FigureTargetResultPlugin_6", "taxc-tctrc-formplugin"), year + half);
			} else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(caltype)) {
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				dateStr = String.format(ResManager.loadKDString("%s年", "FigureTargetResultPlugin_6", "taxc-tctrc-formplugin"), year);
			}
			LOGGER.info("dateStr:"+dateStr+",result:"+d.getString("result")+",isemptyfield："+d.getString("isemptyfield"));
			// Two rows that give the same label overwrite each other, and the later one in load
			// order wins.
			map.put(dateStr, d.getString("result"));
			emptyFieldMap.put(dateStr, d.getString("isemptyfield"));
		}
		// One entry per period, in period order, whether or not a row was found, so both lists
		// line up with periodList.
		List<BigDecimal> resultList = new ArrayList(periodList.size());
		List<String> isEmptyFieldList = new ArrayList(periodList.size());
		for (String period : periodList) {
			String val = map.get(period);
			String isEmptyField = emptyFieldMap.get(period);
			resultList.add(BigDecimalUtil.toBigDecimal(val).setScale(4, RoundingMode.HALF_UP));
			isEmptyFieldList.add(isEmptyField);
		}
		mapResult.put("period", periodList);
		mapResult.put("result", resultList);
		mapResult.put("isEmptyField", isEmptyFieldList);
		LOGGER.info("结束计算日期集合。getTargetForPeriod()");
		return mapResult;
	}
    
    
    /**
     * Fills the page once the run result is loaded: the benchmark labels, the period values, the
     * chosen deviation rows, the value fields and the risk-level entry. It also sets the
     * highlighted element key, the recalculation tip, and any trace element to reopen from the
     * custom parameters.
     */
    @Override
    public void initOtherBizContent(DynamicObject riskResultDynamicObject) {
    	super.initOtherBizContent(riskResultDynamicObject);
    	
    	DynamicObject riskDefineDynamicObject = riskResultDynamicObject.getDynamicObject("risk");
        setBmValueLabel(riskResultDynamicObject, riskDefineDynamicObject);
        
        String orgid = riskResultDynamicObject.getString("runorg.id");
        // 获取期间集合对应的结果
		getTargetForPeriod(riskDefineDynamicObject.getLong("id"), 
				riskResultDynamicObject.getDynamicObject("runorg").getLong("id"),
				riskResultDynamicObject.getString("plannumber"), 
				riskResultDynamicObject.getDynamicObject("assignorg").getLong("id"),
				riskResultDynamicObject.getString("caltype"),
				riskResultDynamicObject.getDate("startdate"),
				riskResultDynamicObject.getDate("enddate"));
		
		
		// The risk definition's deviation rows are split into default rows and rows meant for the
		// run org.
		DynamicObjectCollection dys = riskDefineDynamicObject.getDynamicObjectCollection("entryentity");
		BigDecimal bmvalue = BigDecimal.ZERO;
		List<DynamicObject> pianchaList = null;
		if(EmptyCheckUtils.isNotEmpty(dys)) {
			
			List<DynamicObject> defaultPianchaList = new ArrayList<>();
			List<DynamicObject> customPianchaList = new ArrayList<>();
			for (DynamicObject riskDefinition : dys) {
				// A row with no item id, item id "0" or no org list is a default row for every
				// org.
				if (EmptyCheckUtils.isEmpty(riskDefinition.get("itemid")) || "0".equals(riskDefinition.get("itemid"))||EmptyCheckUtils.isEmpty(riskDefinition.get("orgs1"))) {
					defaultPianchaList.add(riskDefinition);
					continue;
				}
				// Any other row is used only when its org list text contains the run org id; rows
				// for other orgs are dropped.
				if (String.valueOf(riskDefinition.get("orgs1")).contains(orgid)) {
					customPianchaList.add(riskDefinition);
					continue;
				}
			}
	        // Org-specific rows replace the defaults entirely when any exist. With no rows at all,
	        // pianchaList stays null or empty and bmvalue stays zero.
	        pianchaList = EmptyCheckUtils.isEmpty(customPianchaList) ? defaultPianchaList : customPianchaList;
			if (EmptyCheckUtils.isNotEmpty(pianchaList)  ) {
				// The benchmark shown comes from the first chosen row. setScale(4) without a
				// rounding mode throws ArithmeticException if that value needs more than four
				// decimals.
				Object bmvalueTemp = pianchaList.get(0).get("bmvalue1");
				bmvalue = BigDecimalUtil.toBigDecimal(bmvalueTemp).setScale(4);
			}
		}
		
		String riskName = riskDefineDynamicObject.getString("name");
        Object resultValue = riskResultDynamicObject.get("result");
        // A stored text "null" counts as no result, so the value fields show the no-value text.
        if (EmptyCheckUtils.isEmpty(resultValue)||"null".equalsIgnoreCase(String.valueOf(resultValue))) {
        	resultValue=null;
		}
        // Level id of the result, compared with RISK_LEVEL_CAL_ERROR in initRiskLevelShow.
        String rlevel = riskResultDynamicObject.getString("rlevel.id");
        initRiskLevelShow(bmvalue,resultValue,riskDefineDynamicObject,rlevel,pianchaList);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        
        String keynew = (String) formShowParameter.getCustomParam("elementkey");
        Map<String, Object> stylemap = new HashMap<String, Object>(8);
        stylemap.put("bc", "#5582F3");
        stylemap.put("fc", "#FFFFFF");

        // 高亮样式
        if (keynew != null) {
            // Highlights the default element label, set by initTargetThroughFormula, with a blue
            // background and white text.
            this.getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
        }
        
        // This tip is set by initTargetThroughFormula when the risk definition was modified after
        // this result was run.
        if(EmptyCheckUtils.isNotEmpty(formShowParameter.getCustomParams().get("relcaltips"))) {
            getView().showTipNotification(String.valueOf(formShowParameter.getCustomParams().get("relcaltips")));
        }

        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A selection passed in the custom parameters is opened only while the page cache holds
        // none, so it is applied once per page; after that, onGetControl keeps the cache.
        if(customParams.containsKey(CACHE_CURRENT_SELECT_ELEMENT_KEY) && this.getPageCache().get(CACHE_CURRENT_SELECT_ELEMENT_KEY)==null){
            String currentSelectElementKey = customParams.get(CACHE_CURRENT_SELECT_ELEMENT_KEY).toString();
            this.getPageCache().put(CACHE_CURRENT_SELECT_ELEMENT_KEY,currentSelectElementKey);
            selectedMetricsTraceElement(currentSelectElementKey,riskResultDynamicObject);
        }
    }
    
    

    /**
     * Passes on the comparison of result against benchmark that setBmValueLabel cached: "-1", "0"
     * or "1".
     */
    @Override
    protected Map<String, Object> getOpenHandlePageParam() {
        Map<String, Object> params = new HashMap<>();
        params.put("isHigherStandardValue", this.getPageCache().get("numriskresulttype"));
        return params;
    }
    
    /**
     * Same cached comparison, sent under the key numriskresulttype.
     */
    @Override
    protected Map<String, Object> getOpenTransmitPageParam() {
        Map<String, Object> params = new HashMap<>();
        params.put("numriskresulttype", this.getPageCache().get("numriskresulttype"));
        return params;
    }

    /**
     * Writes the risk's current benchmark and the stored result into two labels with four
     * decimals. The benchmark is "bmvalue" on the risk, not the deviation row's bmvalue1. It also
     * caches the comparison of the two for the handle and transmit pages.
     */
    private void setBmValueLabel(DynamicObject dynamicObject, DynamicObject risk) {
        // 数值型基准值
        Label bmValueLabel = this.getView().getControl("labelap6");//数值结果展示区域
        BigDecimal bmValue = risk.getBigDecimal("bmvalue");//风险的最新基准值
        if (bmValueLabel != null) {
            // The "0.0000" pattern keeps exactly four decimals, so 1.5 becomes "1.5000".
            bmValueLabel.setText(new DecimalFormat("0.0000").format(bmValue));
        }

        // 数值型风险结果值
        Label valueLabel = this.getView().getControl("labelap4");
        String riskResultStr = dynamicObject.getString("result");//本条风险结果 原味存储的明文形式  
        BigDecimal riskResult = BigDecimalUtil.toBigDecimal(riskResultStr);
        if (valueLabel != null && riskResultStr != null) {
            valueLabel.setText(new DecimalFormat("0.0000").format(riskResult));
        } else if (valueLabel != null && riskResultStr == null) {
            valueLabel.setText(null);
        }

        // 结果值与基准值的比较，决定风险值的高于/持平/低于
        int numResult = riskResult.compareTo(bmValue);
        this.getPageCache().put("numriskresulttype", String.valueOf(numResult));// 用于在点击穿透标签时向穿透表传递相对基准值的高于/持平/低于情况，以正确显示风险关注的穿透字段
    }

    /**
     * Handles two kinds of clickable control: the drill-through label opens an element info form,
     * and a label_ control takes over the highlight.
     */
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
        Control source = (Control) evt.getSource();
        // 指标穿透
        if (source.getKey().equals("eleinfolabel")) {
            FormShowParameter param = new FormShowParameter();

            // The selected key comes from the page cache, or else from the custom parameters, and
            // has the form label_&bottom_&code_&i. Part 2 after splitting on "_&" is therefore the
            // element code; with no key, nothing opens.
            String elementKey = this.getPageCache().get("elementkey");
            if (EmptyCheckUtils.isEmpty(elementKey)) {
            	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                elementKey = (String) formShowParameter.getCustomParam("elementkey");
			}
            if(EmptyCheckUtils.isEmpty(elementKey)) {
            	return;
            }
            String[] elementKeyArr = elementKey.split("_&");

            // 找到真实得指标元素信息
            String trueEleInfo = this.findTrueEleInfo(elementKeyArr[2]);
            String[] trueEleInfoArr = trueEleInfo.split("&&&");

            // The run result named by "resultid" supplies the period dates and the run time passed
            // to the element form.
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            Object resultId = map.get("resultid");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);

            // 传递参数
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("number", trueEleInfoArr[0]);
            
            String orgid = ((DynamicObject) this.getModel().getValue("runorg")).getString("id");
            customParams.put("orgid", orgid);
            // The element form gets whole months: the first day of the start month to the last day
            // of the end month.
            customParams.put("sssjq", DateUtils.getFirstDateOfMonth(dynamicObject.getDate("startdate")));
            customParams.put("sssjz", DateUtils.getLastDateOfMonth(dynamicObject.getDate("enddate")));
            customParams.put("runtime", dynamicObject.getDate("runtime"));
            customParams.put("eleval", trueEleInfoArr[1]);
            
            
            // Nothing opens when no element group detail has this number.
            DynamicObject[] eles = TdmElementGroupBusiness.getTdmElementGroupDetails(new QFilter("number","=" ,trueEleInfoArr[0]));
    		if(EmptyCheckUtils.isEmpty(eles)) {
    			return;
    		}
    		
    		boolean bottom = eles[0].getBoolean("bottom");
    		// For a bottom element, the dates come from its element result for this org with
    		// usetype "0", when one exists whose start is the month start and whose end matches
    		// one of the end dates below.
    		if(bottom) {
    			QFilter qFilter =new QFilter("org","=",Long.parseLong(orgid));
    			QFilter usetype =new QFilter("usetype","=","0");
    			QFilter element =new QFilter("element","=",trueEleInfoArr[0]);
    			QFilter startdata = new QFilter("startdata", "=", DateUtils.getFirstDateOfMonth(dynamicObject.getDate("startdate")));
    			QFilter enddata = new QFilter("enddata", "=", DateUtils.getLastDateOfMonth(dynamicObject.getDate("enddate")));
    			// The or lets the stored end date be either the last day of the month or the raw
    			// end date of the run result.
    			enddata.or(new QFilter("enddata", "=", dynamicObject.getDate("enddate")));
    			DynamicObject[] tdm_element_results = TdmElementResultBusiness.getTdmElementResult(qFilter.and(usetype).and(element).and(startdata).and(enddata));
    			if(null!=tdm_element_results&&tdm_element_results.length>0) {
    				// Only the first matching result is used; its own dates, widened to whole
    				// months, replace the defaults when present.
    				Date elestartdate =tdm_element_results[0].getDate("elestartdate");
    				if(EmptyCheckUtils.isNotEmpty(elestartdate)) {
    					elestartdate =DateUtils.getFirstDateOfMonth(elestartdate);
    				}
    				Date eleenddate =tdm_element_results[0].getDate("eleenddate");
    				if(EmptyCheckUtils.isNotEmpty(eleenddate)) {
    					eleenddate =DateUtils.getLastDateOfMonth(eleenddate);
    				}
    				if(EmptyCheckUtils.isNotEmpty(elestartdate)) {
    					customParams.put("sssjq", elestartdate);
    				}
    				if(EmptyCheckUtils.isNotEmpty(eleenddate)) {
    					customParams.put("sssjz", eleenddate);
    				}
    			}
    		}
            
            customParams.put("caltype", this.getModel().getValue("caltype")); 

            // Bottom elements open tdm_ele_bottom_info and other elements open tdm_element_info,
            // both as a modal form in view status.
            param.setFormId(bottom ? "tdm_ele_bottom_info" : "tdm_element_info");
            param.setStatus(OperationStatus.VIEW);
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        } else if (source.getKey().startsWith("label_")) {
            String keynew = source.getKey();
            String keyold = this.getPageCache().get("elementkey");

            if (null == keyold) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                keyold = (String) formShowParameter.getCustomParam("elementkey");
			}
            // 修改样式
            this.getPageCache().put("elementkey", keynew);

            Map<String, Object> unselectedStyleMap = new HashMap<String, Object>(8);
            unselectedStyleMap.put("bc", "#fff");
            unselectedStyleMap.put("fc", "#5E80EB");
            if (keyold != null) {
                this.getView().updateControlMetadata(keyold.toLowerCase(), unselectedStyleMap);
            }
            Map<String, Object> stylemap = new HashMap<String, Object>(8);
            stylemap.put("bc", "#5582F3");
            stylemap.put("fc", "#FFFFFF");

            // 高亮样式
            if (keynew != null) {

                this.getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
            }
        }
    }
    /**
     * Runs after the parent's own metadata, so initTargetThroughFormula can add the trace items
     * and write the custom parameters that later stages read.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        initTargetThroughFormula(e);
    }

    /**
     * 选中单个指标时，展示指标的穿透公式
     * @param currentSelectElementKey
     * @param riskResultObject
     */
    private void selectedMetricsTraceElement(String currentSelectElementKey,DynamicObject riskResultObject){
        // Opens the nested trace for an element label key: it marks the label, builds boxes and
        // writes them into the matching placeholder panel. For the risk element's label (five
        // parts, numeric part 3), it expands the risk element's formula. For any other label, it
        // shows getBottomMetricsTraceCollection for that element.
        String[] elementKeySplit = currentSelectElementKey.split("_");
        //标记当前选中的指标
        changeIndexRangeSelectedStyle(currentSelectElementKey,"1px solid #5582F3","#5582F3");
        Map<String,DynamicObject> elementNumberKeyMap = ElementSqlService.queryAllEnableEleInfoMap();
        // Part 2 of the split key is the element id. With five parts, part 3 is the result id and
        // joins the placeholder key, matching the key createIndexTraceFlexPanelAp(element,
        // resultId) gave it.
        String elementIdInit = elementKeySplit[2];
        String indexTraceFlexKey = PREFIX_INDEX_TRACE_FLEX_KEY+elementIdInit;
        List<Long> elementIds = new ArrayList<>();
        List<Formula> formulas = new ArrayList<>();
        DynamicObject elementInit = ElementBusiness.queryElementByIds(Collections.singletonList(Long.parseLong(elementIdInit)),"id,name,number,formula,bottom").get(0);
        boolean flag = true;
        // flag stays true only when every element in the risk element's formula is a bottom
        // element; one flat expanded formula is then enough.
        if(elementKeySplit.length>4 && StringUtil.isNumeric(elementKeySplit[3])){
            indexTraceFlexKey = PREFIX_INDEX_TRACE_FLEX_KEY+elementIdInit+"_"+elementKeySplit[3];
            formulas = ElementUtil.getFormulaObject(elementInit.getString("formula"));
            List<String> elementCodes = formulas.stream().filter(p -> (FORMULA_TYPE_ELEMENT).equals(p.getType())).map(Formula::getCode).collect(Collectors.toList());
            for (String elementCode : elementCodes) {
                if(!elementNumberKeyMap.get(elementCode).getBoolean("bottom")){
                    flag = false;
                }
            }
            DynamicObjectCollection elements = ElementBusiness.queryElementByNumbers(elementCodes,"id,name,number");
            elementIds = elements.stream().map(p->p.getLong("id")).collect(Collectors.toList());
        }else{
            elementIds.add(Long.parseLong(elementIdInit));
        }
        // Style of the opened trace panel: 8px radius, a light background and a 20px bottom
        // margin.
        Map<String, Object> map = new HashMap<>(6);
        map.put("rd","8px");
        map.put("bc","#F2F6FF");
        Map<String,Object> marginMap = new HashMap<>(1);
        marginMap.put("b","20px");
        Map<String,Object> styleMap = new HashMap<>(1);
        styleMap.put("m",marginMap);
        map.put("s",styleMap);
        List<Collection> flexCollectionList = new ArrayList<>();
        if(elementKeySplit.length>4 && StringUtil.isNumeric(elementKeySplit[3])){
            // The risk element's own id is added so its stored value is loaded. Its entry is then
            // replaced with the run result's value, so the box matches the result shown on the
            // page.
            elementIds.add(Long.parseLong(elementIdInit));
            Map<String, String> elementIdResultMap = getElementIdResultMap(new HashSet<>(elementIds),riskResultObject.getDate("startdate"),
                    riskResultObject.getDate("enddate"),riskResultObject.getLong("runorg.id"));
            elementIdResultMap.put(elementIdInit,riskResultObject.getString("result"));
            FlexPanelAp elementFormulaFlexPanelAp = createIndexTraceConstantFlexPanelAp("||","left","31px","15px","100px","");
            // An all-bottom formula becomes one expanded row. Otherwise each element operand gets
            // its own nested trace box, each operator other than a parenthesis becomes an operator
            // box, and each constant becomes a constant box.
            if(flag){
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceExpandElementFormulaFlexPanelAp(elementInit,elementIdResultMap,
                        formulas,elementNumberKeyMap,"",false));
            }else{
                // 添加btnSelect按钮展示底层指标的穿透
                formulas.forEach(formula -> {
                    if(FORMULA_TYPE_ELEMENT.equals(formula.getType())){
                        // 底层单指标的拼接
                        FlexPanelAp flexPanelAp = createBlankFlexPanelAp("#F2F3FB");
                        DynamicObject element = elementNumberKeyMap.get(formula.getCode());
                        FlexPanelAp bottomMetricsTraceCollection = getBottomMetricsTraceCollection(riskResultObject, elementNumberKeyMap, element.getLong("id"));
                        flexPanelAp.getItems().add(bottomMetricsTraceCollection);
                        elementFormulaFlexPanelAp.getItems().add(flexPanelAp);
                    }else if("2".equals(formula.getType())){
                        if(!"(".equals(formula.getName()) && !")".equals(formula.getName())){
                            FlexPanelAp flexPanelAp = createBlankFlexPanelAp();
                            FlexPanelAp linkOperatorPanelAp = createIndexTraceOperatorFlexPanelAp(formula.getName());
                            flexPanelAp.getItems().add(linkOperatorPanelAp);
                            elementFormulaFlexPanelAp.getItems().add(flexPanelAp);
                        }
                    }else if("3".equals(formula.getType())){
                        FlexPanelAp flexPanelAp = createBlankFlexPanelAp("#F2F3FB");
                        FlexPanelAp expandConstantFlexPanelAp = createIndexTraceConstantFlexPanelAp(formula.getName());
                        flexPanelAp.getItems().add(expandConstantFlexPanelAp);
                        elementFormulaFlexPanelAp.getItems().add(flexPanelAp);
                    }
                });
            }
            elementFormulaFlexPanelAp.setDirection("column");
            // Only the items of the built wrapper are kept; they are written into the placeholder
            // panel below.
            Collection collection = (Collection) elementFormulaFlexPanelAp.createControl().get("items");
            flexCollectionList.addAll(collection);
        }else{
            elementIds.forEach(elementId->{
                FlexPanelAp indexTraceFlexPanelAp = getBottomMetricsTraceCollection(riskResultObject, elementNumberKeyMap, elementId);
                Collection collection = (Collection) indexTraceFlexPanelAp.createControl().get("items");
                flexCollectionList.addAll(collection);
            });
        }
        // Setting vi to 1 makes the placeholder visible; onGetControl writes vi 0 with empty items
        // to close it.
        map.put("items",flexCollectionList);
        //设置矩阵 穿透展示的形状
        map.put("vi",1);
        // The target key is indextrace_<id> or indextrace_<id>_<resultId>, the keys
        // createIndexTraceElementFormulaFlexPanelAp gave its placeholders.
        this.getView().updateControlMetadata(indexTraceFlexKey, map);
    }

    /**
     * Blank wrapper with no background color.
     */
    private FlexPanelAp createBlankFlexPanelAp(){
        return createBlankFlexPanelAp(null);
    }
    /**
     * Full-width wrapper with a random key, a 31px top margin and a 100px left margin; the
     * background is set only when one is given.
     */
    private FlexPanelAp createBlankFlexPanelAp(String backgroundColor) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        String key = UUID.randomUUID().toString();
        flexPanelAp.setKey(key);
        flexPanelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        LabelUtils.setMargin(style, "31px", "", "100px", "");
        flexPanelAp.setStyle(style);
        if(EmptyCheckUtils.isNotEmpty(backgroundColor)){
            flexPanelAp.setBackColor(backgroundColor);
        }
        return flexPanelAp;
    }

    /**
     * 创建底层指标的穿透形状
     * @param riskResultObject
     * @param elementNumberKeyMap
     * @param elementId
     * @return
     */
    private FlexPanelAp getBottomMetricsTraceCollection(DynamicObject riskResultObject, Map<String, DynamicObject> elementNumberKeyMap, Long elementId) {
        // Builds one titled trace for an element. queryFormula resolves the element's formula with
        // element type "1" for the result's period and run org. The referenced elements and the
        // element itself get their stored values, and an expanded formula row follows the title.
        DynamicObject element = ElementBusiness.queryElementByIds(Collections.singletonList(elementId),"id,name,number,formula,bottom").get(0);
        FlexPanelAp indexTraceFlexPanelAp = createIndexTraceFlexPanelApAfterSelected(element.getString("name"));

        Date startdate = riskResultObject.getDate("startdate");
        Date enddate = riskResultObject.getDate("enddate");
        String orgid = riskResultObject.getDynamicObject("runorg").getString("id");
        List<Formula> formulasSingle = RiskCalSerivce.queryFormula(element.getString("formula"), FORMULA_TYPE_ELEMENT, startdate, enddate, orgid, elementNumberKeyMap);
        Set<String> elementCodes = formulasSingle.stream().filter(p -> (FORMULA_TYPE_ELEMENT).equals(p.getType())).map(Formula::getCode).collect(Collectors.toSet());
        DynamicObjectCollection bottomElements = ElementBusiness.queryElementByNumbers(elementCodes,"id,name,number");
        Set<Long> elementBottomIds = bottomElements.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        // The element's own id joins the set so that its box shows its own value.
        elementBottomIds.add(elementId);
        Map<String, String> elementIdBottomResultMap = getElementIdResultMap(elementBottomIds, riskResultObject.getDate("startdate"), riskResultObject.getDate("enddate"), riskResultObject.getLong("runorg.id"));
        // The number-to-element map is built only from the referenced elements; Collectors.toMap
        // throws IllegalStateException if two of them share a number.
        FlexPanelAp flexPanelAp = createIndexTraceExpandElementFormulaFlexPanelAp(element,elementIdBottomResultMap,formulasSingle,
                bottomElements.stream().collect(Collectors.toMap(k->k.getString("number"), v ->v)),null,false);
        indexTraceFlexPanelAp.getItems().add(flexPanelAp);
        return indexTraceFlexPanelAp;
    }

    /**
     * 点击指标后,展示穿透公式
     * @param panelName
     * @return
     */
    private FlexPanelAp createIndexTraceFlexPanelApAfterSelected(String panelName){
        // Holds only the title; callers append the content.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(UUID.randomUUID().toString());
        // 标题
        flexPanelAp.getItems().add(createIndexTraceTitleFlexPanelAp(panelName));
        return flexPanelAp;
    }

    /**
     * 将指标选中的穿透形状标识为选中状态
     * @param key
     */
    private void changeIndexRangeSelectedStyle(String key,String borderStyle,String foreColor){
        // Applies the same border to all four sides and sets the text color only when one is
        // given. It is called with blue to mark a label and with the panel background color to
        // unmark it.
        Map<String,Object> borderMap = new HashMap<>(4);
        borderMap.put("r",borderStyle);
        borderMap.put("l",borderStyle);
        borderMap.put("t",borderStyle);
        borderMap.put("b",borderStyle);

        Map<String,Object> styleMap = new HashMap<>(1);
        styleMap.put("b",borderMap);

        Map<String,Object> map = new HashMap<>(2);
        map.put("s",styleMap);
        if(StringUtils.isNotEmpty(foreColor)){
            map.put("fc",foreColor);
        }
        this.getView().updateControlMetadata(key, map);
    }

    /**
     * Without "resultid", nothing is injected and no parameters are written.
     */
    private void initTargetThroughFormula(LoadCustomControlMetasArgs e) {
        FormShowParameter formParameter = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = formParameter.getCustomParams();
        Object result = customParams.get("resultid");
        if (result == null) {
            return;
        }
        // The parameter must hold a Long; any other type fails the cast.
        long resultId = (Long) result;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);

        Date lastRunTime = dynamicObject.getDate("runtime");
        DynamicObject riskObject =dynamicObject.getDynamicObject("risk");
        String riskCode = riskObject.getString("number");
        String riskName = riskObject.getString("name");
        Date riskModifyTime = riskObject.getDate("modifytime");
        String jsonNew =riskObject.getString("json");
        
        // A risk edited after the last run gets a recalculation tip, which initOtherBizContent
        // shows later.
        if(null!=riskModifyTime && riskModifyTime.compareTo(lastRunTime)>0) {
        	formParameter.setCustomParam("relcaltips",ResManager.loadKDString("风险定义有改变，建议重新计算这条风险结果。","FigureTargetResultPlugin_17", "taxc-tctrc-formplugin"));
        }
        String jsonHistory =dynamicObject.getString("json");
        // The formula json stored on the result is preferred; the risk's current json is used only
        // when the result has none.
        String json =EmptyCheckUtils.isEmpty(jsonHistory)?jsonNew:jsonHistory;
        String type0 = "0";
        Date startdate = dynamicObject.getDate("startdate");//开始日期
        Date enddate = dynamicObject.getDate("enddate");//结束日期
        
        // The dates are passed on for later stages that read the show parameters.
        formParameter.setCustomParam("startdate", startdate);
        formParameter.setCustomParam("enddate", enddate);
        String orgid = dynamicObject.getDynamicObject("runorg").getString("id");
        LOGGER.info("startdate:"+startdate+",enddate:"+enddate+",riskCode:"+riskCode+",type:"+type0+",orgid:"+orgid);
        // Enabled elements keyed by number, shared by both formula queries below and by the trace.
        Map<String,DynamicObject> code2EleInfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        // The same json is queried twice, with type "0" and with type "1". The "0" list feeds
        // showErrorMsg, and both lists are serialized into custom parameters; a serialization
        // failure is only logged.
        List<Formula> formulasNo = RiskCalSerivce.queryFormula(json, type0, startdate, enddate, orgid,code2EleInfoMap);//指标公式
        //展示错误信息
        showErrorMsg(formulasNo, json, formParameter);
        
        formulasNo.forEach(formula->{
        	LOGGER.info("startdate:"+formula.getStartDate());
        });
        try {
            formParameter.setCustomParam("formulasNo", SerializationUtils.toJsonString(formulasNo));
        } catch (Exception e1) {
            LOGGER.error("formulasNo公式转换出错。",e1);
        }
        String type1 = "1";
        LOGGER.info("startdate:"+startdate+",enddate:"+enddate+",riskCode:"+riskCode+",type:"+type1+",orgid:"+orgid);
        List<Formula> formulas = RiskCalSerivce.queryFormula(json, type1, startdate, enddate, orgid,code2EleInfoMap);//指标公式
        try {
            formParameter.setCustomParam("formulas", SerializationUtils.toJsonString(formulas));
        } catch (Exception e1) {
            LOGGER.error("formulas公式转换出错。",e1);
        }

        // i starts at 2 and rises with each non-element item before the first element, and only
        // that first element sets eleName, eleNumber, elementdesc and elementkey. For the items
        // "(", A, "+", B, the key is label_&bottom_&A_&3.
        int i = 2;
        for (Formula f : formulas) {
            if (!FORMULA_TYPE_ELEMENT.equals(f.getType())) {
                i++;
                continue;
            }
            formParameter.setCustomParam("eleName", f.getName());//指标名称
            formParameter.setCustomParam("eleNumber", f.getCode());//指标编码
            formParameter.setCustomParam("elementdesc",f.getDescribe());//指标描述
            String keynew = "label_&" + "bottom" + "_&" + f.getCode() + "_&" + i;
            formParameter.setCustomParam("elementkey", keynew);
            break;
        }
        
        
        // When the risk has a number definition, its element's formula is parsed, and the trace
        // panel is injected with that element, its operands and their stored values.
        DynamicObject[] risk = RiskNumberBusiness.getRiskNumber(Collections.singleton(riskObject.getLong("id")));//定义
    	if(EmptyCheckUtils.isNotEmpty(risk)) {
    		Long elementId = risk[0].getDynamicObject("element").getLong("id");
    		String riskResultValue = dynamicObject.getString("result");
    		DynamicObject element =ElementBusiness.queryElementByIds(Collections.singletonList(elementId),"id,name,number,formula,bottom").get(0);
            List<Formula> formulasObject =  ElementUtil.getFormulaObject(element.getString("formula"));
            
            Set<String> elementCodes = formulasObject.stream().filter(p -> (FORMULA_TYPE_ELEMENT).equals(p.getType())).map(Formula::getCode).collect(Collectors.toSet());
            DynamicObjectCollection elements = ElementBusiness.queryElementByNumbers(elementCodes,"id,name,number");
            Set<Long> elementIds = elements.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            elementIds.add(elementId);
            Map<String, String> elementIdResultMap = getElementIdResultMap(elementIds,dynamicObject.getDate("startdate"),
                    dynamicObject.getDate("enddate"),dynamicObject.getLong("runorg.id"));
            setFormula(e,"metricsTraceElementPanel",element,riskResultValue,formulasObject,elementIdResultMap,code2EleInfoMap,resultId);
    	}
        
    }

	/**
	 * Decides which calculation message to leave in the custom parameters. isEmptyField stays true
	 * only if no constant appears and no element reports isEmptyField "false"; an empty list
	 * counts as empty. Otherwise the json, with element values substituted and "null" read as 0,
	 * is checked for a zero denominator.
	 */
	private void showErrorMsg(List<Formula> formulasNo, String json,FormShowParameter formParameter) {
		Boolean isEmptyField = Boolean.TRUE;
        for (Formula formula : formulasNo) {
        	if(FORMULA_TYPE_ELEMENT.equalsIgnoreCase(formula.getType())) {
        		// Element references are replaced in the local copy of the json only; the caller's
        		// string is not changed.
        		json = ElementUtil.replaceContentToValue(json, formula);
        		if("false".equalsIgnoreCase(formula.getIsEmptyField())) {
        			isEmptyField = Boolean.FALSE;
        		}
        	}else if("3".equalsIgnoreCase(formula.getType())){
        		isEmptyField = Boolean.FALSE;
        	}
		}
        
        if(isEmptyField) {
        	formParameter.getCustomParams().put("isemptyfielderrormsg",getCalNoValueMessage());
        } else {
        	Boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(json.replaceAll("null", "0"));
        	if (isDenominatorZero) {
        		formParameter.getCustomParams().put("isdenominatorzeroerrormsg",getCalNoValueMessage());
			}
        }
	}

	/**
	 * 
	 * @param e
	 * @param flexPanelKey
	 * @param element
	 * @param riskResultValue       
	 * @param formulas
	 * @param elementIdResultMap
	 * @param code2EleInfoMap
	 * @param resultId
	 */
	private void setFormula(LoadCustomControlMetasArgs e, String flexPanelKey, DynamicObject element, 
			String riskResultValue,List<Formula> formulas, Map<String, String> elementIdResultMap, 
			Map<String,DynamicObject> code2EleInfoMap,long resultId) {  
		
		// Builds the risk's formula row inside a wrapper keyed flexPanelKey, and injects only the
		// wrapper's items under the container id metricstrace.
		FlexPanelAp indexTraceFlexPanelAp = createIndexTraceFlexPanelAp(flexPanelKey);
		Map<String, Object> mapHead = new HashMap<>(5);
		FlexPanelAp flexPanelAp = createIndexTraceElementFormulaFlexPanelAp(element, elementIdResultMap, formulas, code2EleInfoMap,riskResultValue,true,resultId);
        indexTraceFlexPanelAp.getItems().add(flexPanelAp);
        
        
        
        mapHead.put("id", FLEX_METRICS_TRACE_KEY);
        mapHead.put("items", indexTraceFlexPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
	}

	private FlexPanelAp createIndexTraceFlexPanelAp(String key){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }

    /**
     * 创建穿透标题
     * @param labelName
     * @return
     */
    private FlexPanelAp createIndexTraceTitleFlexPanelAp(String labelName){
        // Title row: a 20px icon followed by a 16px label of weight 600, with a 10px left margin
        // on the label.
        FlexPanelAp titleFlexPanelAp = new FlexPanelAp();
        titleFlexPanelAp.setKey(UUID.randomUUID().toString());
        Style titleStyle = new Style();
        LabelUtils.setMargin(titleStyle,"20px","","20px","");
        titleFlexPanelAp.setStyle(titleStyle);
        // 设置小图标
        ImageAp imageAp = new ImageAp();
        imageAp.setWidth(new LocaleString("20px"));
        imageAp.setHeight(new LocaleString("20px"));
        imageAp.setKey(UUID.randomUUID().toString());
        // 图标名
        imageAp.setImageKey("/kingdee/taxc/images/pc/riskresult/creditscore_2.png");
        titleFlexPanelAp.getItems().add(imageAp);
        // 设置标题
        LabelAp titleLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), labelName, 16, "#212121", "", "600");
        Style titleLabelStyle = new Style();
        LabelUtils.setMargin(titleLabelStyle,"","","10px","");
        titleLabel.setStyle(titleLabelStyle);
        titleFlexPanelAp.getItems().add(titleLabel);
        return titleFlexPanelAp;
    }

    /**
     * 获取存储节点的结果并且转换为{elementid: result}的形式
     * @param elementIdSet
     * @param startDate
     * @param endDate
     * @param orgId
     * @return
     */
    public Map<String,String> getElementIdResultMap(Set<Long> elementIdSet, Date startDate, Date endDate, Long orgId){
        // Maps element id text to stored value for the given elements, period and org.
        // Collectors.toMap throws NullPointerException on a null value and IllegalStateException
        // when two rows share an element.
        DynamicObjectCollection elementResults = ElementResultBusiness.queryRiskElementResult(elementIdSet, startDate, endDate, orgId, "elementdef,value");
        return elementResults.stream().collect(Collectors.toMap(k->k.getString("elementdef"), v->v.getString("value")));
    }


    /**
     * 创建元素公式穿透的FlexPanelAp
     * @param elementObject 公式所在元素
     * @param elementIdResultMap 元素结果的map集合,方便获取某个元素的值
     * @param formulas 公式集合
     * @param riskResultValue 选中风险的结果值
     * @param isRisk 是否是风险的穿透
     * @return
     */
    private FlexPanelAp createIndexTraceElementFormulaFlexPanelAp(DynamicObject elementObject,Map<String,String> elementIdResultMap,
                                                                  List<Formula> formulas,Map<String,DynamicObject> elementNumberKeyMap,String riskResultValue,
                                                                  boolean isRisk,Long resultId){
        // Formula row for the risk trace: the element box, then, for a non-bottom element, "=", a
        // box per operand and hidden placeholder panels. With isRisk, the first box shows the risk
        // result, and its name label key carries resultId.
        FlexPanelAp elementFormulaFlexPanelAp = new FlexPanelAp();
        elementFormulaFlexPanelAp.setKey(UUID.randomUUID().toString());
        elementFormulaFlexPanelAp.setWidth(new LocaleString("100%"));
        Style elementFormulaFlexStyle = new Style();
        LabelUtils.setMargin(elementFormulaFlexStyle,"10px","20px","20px","");
        elementFormulaFlexPanelAp.setStyle(elementFormulaFlexStyle);
        // Same custom style string as the expanded row in
        // createIndexTraceExpandElementFormulaFlexPanelAp.
        elementFormulaFlexPanelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIGRpc3BsYXk6IGZsZXg7XG4gIGZsZXgtd3JhcDogd3JhcDtcbiAganVzdGlmeS1jb250ZW50OiBmbGV4LXN0YXJ0O1xuICBnYXA6IDEwcHg7XG59In0=");

        // 添加元素
        if(isRisk){
            elementFormulaFlexPanelAp.getItems().add(createIndexTraceElementFlexPanelAp(elementObject,riskResultValue,resultId));
        }else{
            elementFormulaFlexPanelAp.getItems().add(createIndexTraceElementFlexPanelAp(elementObject,elementIdResultMap.get(elementObject.getString("id")),null));
        }
        // 到达底层不在拼接公式,直接退出
        if(elementObject.getBoolean("bottom")){
            // A bottom element has no formula to show, so the row holds just its box.
            return elementFormulaFlexPanelAp;
        }
        elementFormulaFlexPanelAp.getItems().add(createIndexTraceOperatorLabelAp("="));//到此为止  指标=指标
        for (Formula formula : formulas) {
            if(FORMULA_TYPE_ELEMENT.equals(formula.getType())){
                DynamicObject element = elementNumberKeyMap.get(formula.getCode());
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceElementFlexPanelAp(element,elementIdResultMap.get(element.getString("id")),null));
            }else if("2".equals(formula.getType())){
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceOperatorLabelAp(formula.getName()));
            }else if("3".equals(formula.getType())){
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceConstantFlexPanelAp(formula.getName()));
            }
        }
        // Placeholders come after the formula: one keyed indextrace_<id>_<resultId> for the risk
        // element and one keyed indextrace_<id> per element operand. selectedMetricsTraceElement
        // later fills them.
        if(isRisk){
            elementFormulaFlexPanelAp.getItems().add(createIndexTraceFlexPanelAp(elementObject,String.valueOf(resultId)));
        }
        for (Formula formula : formulas) {
            if(FORMULA_TYPE_ELEMENT.equals(formula.getType())){
                DynamicObject element = elementNumberKeyMap.get(formula.getCode());
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceFlexPanelAp(element,null));
            }
        }
        return elementFormulaFlexPanelAp;
    }

    /**
     * 创建展开的FlexPanel
     * @param element
     * @param extend
     * @return
     */
    private FlexPanelAp createIndexTraceFlexPanelAp(DynamicObject element,String extend){
        // Empty full-width panel keyed indextrace_<id>, or indextrace_<id>_<extend> when extend is
        // not empty.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        String key = PREFIX_INDEX_TRACE_FLEX_KEY+element.getString("id");
        if(EmptyCheckUtils.isNotEmpty(extend)){
            key = PREFIX_INDEX_TRACE_FLEX_KEY+element.getString("id")+"_"+ extend;
        }
        flexPanelAp.setKey(key);
        flexPanelAp.setWidth(new LocaleString("100%"));
        return flexPanelAp;
    }

    private FlexPanelAp createIndexTraceExpandElementFormulaFlexPanelAp(DynamicObject elementObject,Map<String,String> elementIdResultMap,
                                                                        List<Formula> formulas,Map<String,DynamicObject> elementNumberKeyMap,String riskResultValue,
                                                                        boolean isRisk){
        // Same row as createIndexTraceElementFormulaFlexPanelAp, but built from expandable boxes
        // and without placeholders, for use inside an opened trace.
        FlexPanelAp elementFormulaFlexPanelAp = new FlexPanelAp();
        elementFormulaFlexPanelAp.setKey(UUID.randomUUID().toString());
        elementFormulaFlexPanelAp.setWidth(new LocaleString("100%"));
        Style elementFormulaFlexStyle = new Style();
        LabelUtils.setMargin(elementFormulaFlexStyle,"10px","20px","20px","");
        elementFormulaFlexPanelAp.setStyle(elementFormulaFlexStyle);
        elementFormulaFlexPanelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIGRpc3BsYXk6IGZsZXg7XG4gIGZsZXgtd3JhcDogd3JhcDtcbiAganVzdGlmeS1jb250ZW50OiBmbGV4LXN0YXJ0O1xuICBnYXA6IDEwcHg7XG59In0=");

        // 添加元素
        if(isRisk){
            elementFormulaFlexPanelAp.getItems().add(createIndexTraceExpandElementFlexPanelAp(elementObject,riskResultValue));
        }else{
            elementFormulaFlexPanelAp.getItems().add(createIndexTraceExpandElementFlexPanelAp(elementObject,elementIdResultMap.get(elementObject.getString("id"))));
        }

        // 到达底层不在拼接公式,直接退出
        if(elementObject.getBoolean("bottom")){
            return elementFormulaFlexPanelAp;
        }
        elementFormulaFlexPanelAp.getItems().add(createIndexTraceOperatorLabelAp("="));
        for (Formula formula : formulas) {
            if(FORMULA_TYPE_ELEMENT.equals(formula.getType())){
                DynamicObject element = elementNumberKeyMap.get(formula.getCode());
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceExpandElementFlexPanelAp(element,elementIdResultMap.get(element.getString("id"))));
            }else if("2".equals(formula.getType())){
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceOperatorLabelAp(formula.getName()));
            }else if("3".equals(formula.getType())){
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceConstantFlexPanelAp(formula.getName()));
            }
        }
        return elementFormulaFlexPanelAp;
    }

    /**
     * 展开元素
     * @param elementObject 元素对象
     * @param elementResult 元素结果值
     * @param resultId 不为空,只有在风险穿透时候用
     * @return
     */
    private FlexPanelAp createIndexTraceElementFlexPanelAp(DynamicObject elementObject, String elementResult,Long resultId){
        // Element box with a clickable name label, keyed for onGetControl's selection branch, and
        // a 24px bold value. An empty value or the text "null" shows the no-value string.
        FlexPanelAp flexPanelAp = createElementFlexPanelAp();
        String elementNameKey = PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY+ elementObject.getString("id")+"_"+UUID.randomUUID();
        // The resultId part is what lets onGetControl and selectedMetricsTraceElement tell the
        // risk element's label from its operands' labels.
        if(EmptyCheckUtils.isNotEmpty(resultId)){
            elementNameKey = PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY+ elementObject.getString("id")+"_"+resultId+"_"+UUID.randomUUID();
        }
        LabelAp elementNameLabel = LabelUtils.createLabelAp(elementNameKey,elementObject.getString("name"),14,"#212121","#F2F3FB","400");
        elementNameLabel.setWidth(new LocaleString("226px"));
        elementNameLabel.setRadius("8px");
        elementNameLabel.setTextAlign("center");
        Style elementNameStyle = new Style();
        LabelUtils.setPadding(elementNameStyle, "3px", "3px", "5px", "5px");
        LabelUtils.setMargin(elementNameStyle,"10px","10px","10px","10px");
        elementNameLabel.setStyle(elementNameStyle);
        //去除换行
        elementNameLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        elementNameLabel.setClickable(true);
        flexPanelAp.getItems().add(elementNameLabel);
        // 结果展示的label

        LabelAp elementResultLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), 
        		(StringUtils.isEmpty(elementResult) || "null".equals(elementResult)) ? getFormatNoValueString() :elementResult, 24, "#212121", "", "700");
        elementResultLabel.setWidth(new LocaleString("226px"));
        elementResultLabel.setTextAlign("center");
        Style elementResultStyle = new Style();
        LabelUtils.setMargin(elementResultStyle,"","5px","","");
        elementResultLabel.setStyle(elementResultStyle);
        flexPanelAp.getItems().add(elementResultLabel);
        return flexPanelAp;
    }

    private FlexPanelAp createIndexTraceExpandElementFlexPanelAp(DynamicObject elementObject, String elementResult){
        FlexPanelAp flexPanelAp = createElementFlexPanelAp();
        // The name label is keyed indextrace_<id>_<UUID>, so a click reaches the second branch of
        // onGetControl and opens the element form; split("_")[1] is the id.
        String elementNameKey = PREFIX_INDEX_TRACE_FLEX_KEY+ elementObject.getString("id")+"_"+UUID.randomUUID();
        // The element name is followed by spaces and a ">" mark.
        LabelAp elementNameLabel = LabelUtils.createLabelAp(elementNameKey, elementObject.getString("name")+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; >",14,"#212121", "#F2F3FB", "400");
        elementNameLabel.setWidth(new LocaleString("226px"));
        elementNameLabel.setRadius("8px");
        elementNameLabel.setTextAlign("center");
        Style elementNameStyle = new Style();
        LabelUtils.setPadding(elementNameStyle, "3px", "3px", "5px", "5px");
        LabelUtils.setMargin(elementNameStyle,"10px","10px","10px","10px");
        elementNameLabel.setStyle(elementNameStyle);
        //去除换行
        elementNameLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        elementNameLabel.setClickable(true);
        flexPanelAp.getItems().add(elementNameLabel);
        // 结果展示的label
        LabelAp elementResultLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), (StringUtils.isEmpty(elementResult) || "null".equals(elementResult)) ? getFormatNoValueString() :elementResult, 24, "#212121", "", "700");
        elementResultLabel.setWidth(new LocaleString("226px"));
        elementResultLabel.setTextAlign("center");
        Style elementResultStyle = new Style();
        LabelUtils.setMargin(elementResultStyle,"","5px","","");
        elementResultLabel.setStyle(elementResultStyle);
        flexPanelAp.getItems().add(elementResultLabel);
        return flexPanelAp;
    }

    /**
     * Shared white bordered box of 226 by 86 pixels, used for element and constant boxes.
     */
    private FlexPanelAp createElementFlexPanelAp() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(UUID.randomUUID().toString());
        flexPanelAp.setWidth(new LocaleString("226px"));
        flexPanelAp.setHeight(new LocaleString("86px"));
        flexPanelAp.setRadius("4px");
        flexPanelAp.setBackColor("#FFFFFF");
        Style style = new Style();
        LabelUtils.setBorder(style, "1px solid #d7d7e5");
        flexPanelAp.setStyle(style);
        //去除换行
        flexPanelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        return flexPanelAp;
    }

    /**
     * Smaller rounded box of 113 by 43 pixels, used only for operators in nested traces.
     */
    private FlexPanelAp createExpandOperatorFlexPanelAp() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(UUID.randomUUID().toString());
        flexPanelAp.setWidth(new LocaleString("113px"));
        flexPanelAp.setHeight(new LocaleString("43px"));
        flexPanelAp.setRadius("16px");
        flexPanelAp.setBackColor("#FFFFFF");
        Style style = new Style();
        LabelUtils.setBorder(style, "1px solid #d7d7e5");
        LabelUtils.setMargin(style,"10px","10px","20px","");
        flexPanelAp.setStyle(style);
        //去除换行
        flexPanelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        return flexPanelAp;
    }

    /**
     * 创建运算符标签
     * @param operator
     * @return
     */
    private LabelAp createIndexTraceOperatorLabelAp(String operator){
        // Plain 32px operator text placed between the boxes of a formula row.
        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), operator, 32, "#212121", "", "400");
        labelAp.setHeight(new LocaleString("100%"));
        labelAp.setTextAlign("center");
        labelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        return labelAp;
    }

    /**
     * 常数直接展示
     * @param constant
     * @return
     */
    private FlexPanelAp createIndexTraceConstantFlexPanelAp(String constant){
        // Constant box with centred text and a 31px top margin.
        return createIndexTraceConstantFlexPanelAp(constant,"center","31px","","","");
    }

    private FlexPanelAp createIndexTraceConstantFlexPanelAp(String constant,String textAlign,
                                                            String marginTop,String marginBottom,String marginLeft,String marginRight){
        FlexPanelAp flexPanelAp = createElementFlexPanelAp();
        // 结果展示的label
        LabelAp elementResultLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), constant, 24, "#212121", "", "700");
        elementResultLabel.setWidth(new LocaleString("100%"));
        elementResultLabel.setTextAlign(textAlign);
        Style elementResultStyle = new Style();
        LabelUtils.setMargin(elementResultStyle,marginTop,marginBottom,marginLeft,marginRight);
        elementResultLabel.setStyle(elementResultStyle);
        flexPanelAp.getItems().add(elementResultLabel);
        return flexPanelAp;
    }

    /**
     * Operator box with centred text and an 8px top margin.
     */
    private FlexPanelAp createIndexTraceOperatorFlexPanelAp(String operator){
        return createIndexTraceExpandFlexPanelAp(operator,"center","8px","","","");
    }

    private FlexPanelAp createIndexTraceExpandFlexPanelAp(String operator,String textAlign,
                                                          String marginTop,String marginBottom,String marginLeft,String marginRight){
        FlexPanelAp flexPanelAp = createExpandOperatorFlexPanelAp();
        // 结果展示的label
        LabelAp elementResultLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), operator, 24, "#212121", "", "700");
        elementResultLabel.setWidth(new LocaleString("100%"));
        elementResultLabel.setTextAlign(textAlign);
        Style elementResultStyle = new Style();
        LabelUtils.setMargin(elementResultStyle,marginTop,marginBottom,marginLeft,marginRight);
        elementResultLabel.setStyle(elementResultStyle);
        flexPanelAp.getItems().add(elementResultLabel);
        return flexPanelAp;
    }

    private static int getDiffMonths(Date startDate, Date endDate, Date riskStart, boolean deviation) {
        if (deviation) {
            return (startDate.getYear() - riskStart.getYear()) * 12 + (startDate.getMonth() - riskStart.getMonth());
        }
        return 0;
    }

    /**
     * Handles clicks on trace labels: element-name labels open or close a nested trace, and
     * expandable labels open an element form.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Element-name labels are matched first because their prefix also starts with the plain
        // trace prefix. Such a click closes any open trace. A click on the open label stops there;
        // any other label is opened for the cached result id and remembered.
        String key = e.getKey();
        // 元素指标点击事件
        if(key.startsWith(PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY)){
            // 去标记选中的指标样式
            String selectedCompareItemElement = this.getPageCache().get(CACHE_CURRENT_SELECT_ELEMENT_KEY);
            // Closing resets the old label's border to the panel background, then empties and
            // hides its placeholder, whose key is derived as in selectedMetricsTraceElement.
            if(StringUtils.isNotEmpty(selectedCompareItemElement)){
                //恢复样式
                changeIndexRangeSelectedStyle(selectedCompareItemElement,"1px solid #F2F6FF","#212121");
                String[] elementKeySplit = selectedCompareItemElement.split("_");
                String elementId = elementKeySplit[2];
                String indexTraceFlexKey = PREFIX_INDEX_TRACE_FLEX_KEY+elementId;
                if(elementKeySplit.length>4 && StringUtil.isNumeric(elementKeySplit[3])){
                    indexTraceFlexKey = PREFIX_INDEX_TRACE_FLEX_KEY +elementId+"_"+elementKeySplit[3];

                }
                Map<String, Object> map = new HashMap<>(2);
                map.put("items",new ArrayList<>());
                map.put("vi", 0);
                this.getView().updateControlMetadata(indexTraceFlexKey, map);
            }
            // Clicking the open label again only closes it and clears the cache.
            if(key.equals(selectedCompareItemElement)){
                this.getPageCache().remove(CACHE_CURRENT_SELECT_ELEMENT_KEY);
                return;
            }
            // The result id comes from the page cache under the parent's key; parsing fails if it
            // is absent.
            Long riskResultId = Long.parseLong(this.getPageCache().get(CACHE_RESULT_ID_KEY));
            DynamicObject riskResultObject = RiskResultBusiness.getDataById(riskResultId, "risk,startdate,enddate,runorg,json,result");
            selectedMetricsTraceElement(key,riskResultObject);
            this.getPageCache().put(CACHE_CURRENT_SELECT_ELEMENT_KEY,key);
        }else if(key.startsWith(PREFIX_INDEX_TRACE_FLEX_KEY)){
            // 指标穿透的label
            Long elementId = Long.parseLong(key.split("_")[1]);
            // The id is part 1 of indextrace_<id>_<UUID>. The element is loaded and shown through
            // the parent's showElementInfoForm.
            DynamicObject elementObject = ElementBusiness.queryElementByIds(Collections.singletonList(elementId),"id,bottom,number").get(0);
            showElementInfoForm(elementObject);
        }
    }
}
