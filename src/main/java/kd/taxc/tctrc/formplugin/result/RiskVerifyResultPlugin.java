/*
 * Builds the risk verification result page at runtime. When the form's custom controls load, each
 * result record of the risk result named by the "resultid" parameter becomes a bordered
 * compare-item panel, followed by an empty trace panel. The compare-item panel holds a title, the
 * exist text and the condition expression as a row of labels. When onGetControl receives an
 * element label's key, that label is highlighted and its row's trace panel is filled with the
 * element, its value for the result's period and org, and, for a non-bottom element, its formula.
 * Receiving the same key again collapses the trace. The page cache key "curselectelementkey" holds
 * the one selected label key, so at most one trace is open. Control keys carry the record id,
 * element id and row number joined by underscores, and the handlers read them back by position.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.taxc.tctrc.business.element.ElementBusiness;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.resultrecords.ResultRecordsBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 风险判定结果插件
 *
 */
public class RiskVerifyResultPlugin extends AbstractRiskResultNumberAndVerifyPlugin {

    private static final Log LOGGER = LogFactory.getLog(RiskVerifyResultPlugin.class);

    /**
     * Id of the form control whose items are replaced by the generated compare-item panels in
     * loadCustomControlMetas.
     */
    private static final String FLEX_COMPARE_ITEM_RISK_STANDARD_KEY = "compareitemriskstandard";
    /**
     * Compare-item panel key is this prefix plus "<recordId>_<row>".
     */
    private static final String PREFIX_COMPARE_ITEM_FLEX_KEY = "compareitem_";
    /**
     * Element label keys are "compareitemelement_<recordId>_<elementId>_<uuid>_<row>". A UUID
     * string contains hyphens, not underscores, so splitting on "_" always puts the record id at
     * 1, the element id at 2 and the row at 4.
     */
    private static final String PREFIX_COMPARE_ITEM_ELEMENT_LABEL_KEY = "compareitemelement_";
    /**
     * Trace panel key is this prefix plus "<recordId>_<row>". It is built both when the
     * placeholder is created and when it is filled or hidden, so the two must match.
     */
    private static final String PREFIX_INDEX_TRACE_FLEX_KEY = "indextrace_";
    private static final String PREFIX_INDEX_TRACE_ELEMENT_FLEX_KEY = "indextrace_element_";
    /**
     * Trace name label keys are this prefix plus "<elementId>_<uuid>". onGetControl takes the
     * third "_" segment as the element id.
     */
    private static final String PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY = "indextrace_elementname_";
    /**
     * Used both as the custom parameter that preselects a label and as the page cache entry that
     * remembers the current selection.
     */
    private static final String CACHE_CURRENT_SELECT_ELEMENT_KEY = "curselectelementkey";

    @Override
    public void initOtherBizContent(DynamicObject riskResultObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The preselection runs only when the caller passed a key and nothing is cached yet, so a
        // later call neither reopens the trace nor overrides a label the user has since chosen.
        if (customParams.containsKey(CACHE_CURRENT_SELECT_ELEMENT_KEY) && this.getPageCache().get(CACHE_CURRENT_SELECT_ELEMENT_KEY) == null) {
            String currentSelectElementKey = customParams.get(CACHE_CURRENT_SELECT_ELEMENT_KEY).toString();
            // The key is cached before the trace is built, so a following click on the same label
            // is treated as a toggle-off.
            this.getPageCache().put(CACHE_CURRENT_SELECT_ELEMENT_KEY, currentSelectElementKey);
            selectedCompareItemElement(currentSelectElementKey, riskResultObject);
        }
    }


    /**
     * 选择指标比对项，动态加载指标追溯
     *
     * @param currentSelectElementKey
     * @param riskResultObject
     */
    private void selectedCompareItemElement(String currentSelectElementKey, DynamicObject riskResultObject) {
        // Example: "compareitemelement_101_202_<uuid>_1" yields record 101, element 202 and row 1.
        // That targets trace panel "indextrace_101_1".
        String[] elementKeySplit = currentSelectElementKey.split("_");
        // A blue border and text mark the label as selected. onGetControl restores the label's own
        // border colour and dark text when the selection moves.
        changeIndexRangeSelectedStyle(currentSelectElementKey, "1px solid #5582F3", "#5582F3");
        String resultRecordId = elementKeySplit[1];
        String elementId = elementKeySplit[2];
        String rowIndex = elementKeySplit[4];

        // Built from the same record id and row as the placeholder from
        // createIndexTraceFlexPanelAp, so the update lands in the panel directly below the clicked
        // compare item.
        String indexTraceFlexKey = PREFIX_INDEX_TRACE_FLEX_KEY + resultRecordId + "_" + rowIndex;
        //动态加载指标追溯布局和内容
        FlexPanelAp indexTraceFlexPanelAp = createIndexTraceFlexPanelApAfterSelected();
        Map<String, Object> map = new HashMap<>(6);
        //圆角
        map.put("rd", "8px");
        //背景颜色
        map.put("bc", "#F2F6FF");
        // The nested style map s → m → b gives the trace panel a 20px bottom margin.
        Map<String, Object> marginMap = new HashMap<>(1);
        marginMap.put("b", "20px");
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("m", marginMap);
        map.put("s", styleMap);

        // Assumes the element id from the key still exists, since get(0) fails on an empty result.
        // "formula" and "bottom" are read further down.
        DynamicObject element = ElementBusiness.queryElementByIds(Collections.singletonList(Long.parseLong(elementId)), "id,name,number,formula,bottom").get(0);
        List<Formula> formulas = ElementUtil.getFormulaObject(element.getString("formula"));
        // Only formula tokens of type "1" reference other elements, by code. Operators and
        // constants need no lookup.
        Set<String> elementCodes = formulas.stream().filter(p -> "1".equals(p.getType())).map(p -> p.getCode()).collect(Collectors.toSet());
        DynamicObjectCollection elements = ElementBusiness.queryElementByNumbers(elementCodes, "id,name,number");
        Set<Long> elementIds = elements.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        // The selected element's own id is added so its value is fetched in the same query as its
        // components.
        elementIds.add(Long.parseLong(elementId));
        // Values are taken for the risk result's start date, end date and run org, the same scope
        // used for the compare-item labels.
        Map<String, String> elementIdResultMap = getElementIdResultMap(elementIds, riskResultObject.getDate("startdate"), riskResultObject.getDate("enddate"), riskResultObject.getLong("runorg.id"));
        LOGGER.info("=====kd.taxc.tctrc.formplugin.result.RiskVerifyResultPlugin.selectedCompareItemElement==element:{}====elementIdResultMap:{}", SerializationUtils.toJsonString(element), SerializationUtils.toJsonString(elementIdResultMap));
        // Components are passed keyed by number so formula codes can be resolved directly.
        // Collectors.toMap throws if two elements share a number.
        FlexPanelAp flexPanelAp = createIndexTraceElementFormulaFlexPanelAp(element, elementIdResultMap, formulas, elements.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v)));
        indexTraceFlexPanelAp.getItems().add(flexPanelAp);
        // Only the generated items are copied into the update map. The wrapper's random key never
        // becomes a control.
        map.put("items", indexTraceFlexPanelAp.createControl().get("items"));
        // "vi" 1 makes the trace panel visible. onGetControl sets it back to 0 when hiding.
        map.put("vi", 1);
        // 更新控件内容
        this.getView().updateControlMetadata(indexTraceFlexKey, map);

    }


    /**
     * 改变指标统计选中样式
     *
     * @param key
     * @param borderStyle
     * @param foreColor
     */
    private void changeIndexRangeSelectedStyle(String key, String borderStyle, String foreColor) {
        // The same border string is applied to all four sides.
        Map<String, Object> borderMap = new HashMap<>(4);
        borderMap.put("r", borderStyle);
        borderMap.put("l", borderStyle);
        borderMap.put("t", borderStyle);
        borderMap.put("b", borderStyle);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("b", borderMap);
        Map<String, Object> map = new HashMap<>(2);
        map.put("s", styleMap);
        // An empty fore colour leaves the label's current text colour unchanged.
        if (StringUtils.isNotEmpty(foreColor)) {
            map.put("fc", foreColor);
        }
        this.getView().updateControlMetadata(key, map);
    }

    @Override
    protected Map<String, Object> getOpenHandlePageParam() {
        return null;
    }

    @Override
    protected Map<String, Object> getOpenTransmitPageParam() {
        return null;
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The custom parameters come from the show parameter that raised this event, not from the
        // view.
        FormShowParameter formParameter = (FormShowParameter) e.getSource();
        Map<String, Object> map = formParameter.getCustomParams();
        Object result = map.get("resultid");
        // Without a result id no controls are added, and the compare section stays as designed.
        if (result == null) {
            return;
        }
        // String.valueOf accepts the id whether it was passed as a number or as text. A
        // non-numeric value throws NumberFormatException.
        long resultId = Long.parseLong(String.valueOf(result));
        FlexPanelAp headPanelAp = dynamicCreateCompareItemFlexPanelAp(resultId, map);
        Map<String, Object> mapHead = new HashMap<>(2);
        //风险标准的风险项
        mapHead.put("id", FLEX_COMPARE_ITEM_RISK_STANDARD_KEY);
        // Only the items of the generated wrapper are injected into the existing control.
        mapHead.put("items", headPanelAp.createControl().get("items"));

        e.getItems().add(mapHead);
    }

    /**
     * 动态创建比对项的布局
     *
     * @param riskResultId
     * @param customParamMap
     * @return
     */
    private FlexPanelAp dynamicCreateCompareItemFlexPanelAp(Long riskResultId, Map<String, Object> customParamMap) {
        // The wrapper exists only to collect items. Its key is not placed on the form.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("compareItemFlexPanel");
        DynamicObject[] resultRecords = ResultRecordsBusiness.getResultRecordsByRiskResultId(riskResultId, "id,json_tag,exist,title,fieldid");
        // Each record's "json_tag" holds its condition list as JSON, parsed into FilterElement
        // objects keyed by record id.
        Map<Long, List<FilterElement>> resultRecordFilterElementMap = Arrays.stream(resultRecords).collect(Collectors.toMap(k -> k.getLong("id"), v -> SerializationUtils.fromJsonStringToList(v.getString("json_tag"), FilterElement.class)));
        // Element ids from all records are gathered first, so names and values are loaded with one
        // query each instead of one per record.
        Set<Long> elementIds = getElementIds(resultRecordFilterElementMap.values().stream().flatMap(p -> p.stream()).collect(Collectors.toList()));
        Map<String, String> elementIdNameMap = getElementIdNameMap(elementIds);
        DynamicObject riskResult = RiskResultBusiness.getDataById(riskResultId, "startdate,enddate,runorg");
        Map<String, String> elementIdResultMap = getElementIdResultMap(elementIds, riskResult.getDate("startdate"), riskResult.getDate("enddate"), riskResult.getLong("runorg.id"));
        // Rows are numbered from 1. The row number goes into both the compare-item keys and the
        // trace keys to pair them.
        int rowIndex = 1;
        for (DynamicObject resultRecord : resultRecords) {
            FlexPanelAp compareItemFlexPanelAp = createCompareItemFlexPanelAp(resultRecord, rowIndex);
            compareItemFlexPanelAp.getItems().add(createCompareItemTitleFlexPanelAp(resultRecord));
            //条件判定文本
            compareItemFlexPanelAp.getItems().add(createCompareItemExistLabelAp(resultRecord));
            //比对项内容
            compareItemFlexPanelAp.getItems().add(createCompareItemContent(resultRecord, resultRecordFilterElementMap, elementIdNameMap, elementIdResultMap, rowIndex, customParamMap));
            flexPanelAp.getItems().add(compareItemFlexPanelAp);
            // The empty trace panel is added right after its compare item, so a filled trace
            // appears beneath the expression that was clicked.
            flexPanelAp.getItems().add(createIndexTraceFlexPanelAp(resultRecord, rowIndex));
            rowIndex++;
        }
        return flexPanelAp;
    }

    /**
     * Collects the distinct element ids referenced by the conditions, both on the left side and as
     * a compared element. The set removes repeats.
     */
    private Set<Long> getElementIds(List<FilterElement> elements) {
        Set<Long> elementIdSet = new HashSet<>(16);
        for (FilterElement element : elements) {
            if (element.getElement() != null && StringUtils.isNotEmpty(element.getElement().getId())) {
                elementIdSet.add(Long.parseLong(element.getElement().getId()));
            }
            // A contrast element id of "undefined" (any case) is skipped, as it would not parse as
            // a long.
            if (element.getContrastValue() != null && element.getContrastValue().getElement() != null && StringUtils.isNotEmpty(element.getContrastValue().getElement().getId()) && !"undefined".equalsIgnoreCase(element.getContrastValue().getElement().getId())) {
                elementIdSet.add(Long.parseLong(element.getContrastValue().getElement().getId()));
            }
        }
        return elementIdSet;
    }

    /**
     * Keyed by the id as a string, because FilterElement ids are strings and are looked up as they
     * are.
     */
    private Map<String, String> getElementIdNameMap(Set<Long> elementIdSet) {
        DynamicObjectCollection elementObjects = ElementBusiness.queryElementByIds(elementIdSet, "id,name");
        return elementObjects.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("name")));
    }

    /**
     * Maps each element id (as "elementdef") to its result value as text for the given period and
     * org. Collectors.toMap throws if an element has two result rows or a null value in that
     * range.
     */
    public Map<String, String> getElementIdResultMap(Set<Long> elementIdSet, Date startDate, Date endDate, Long orgId) {
        DynamicObjectCollection elementResults = ElementResultBusiness.queryRiskElementResult(elementIdSet, startDate, endDate, orgId, "elementdef,value");
        return elementResults.stream().collect(Collectors.toMap(k -> k.getString("elementdef"), v -> v.getString("value")));
    }


    private FlexPanelAp createCompareItemFlexPanelAp(DynamicObject resultRecord, int rowIndex) {
        FlexPanelAp compareItemFlexPanelAp = new FlexPanelAp();
        // The key follows the compare-item pattern, so the panel is addressable by record id and
        // row.
        compareItemFlexPanelAp.setKey(PREFIX_COMPARE_ITEM_FLEX_KEY + resultRecord.getString("id") + "_" + rowIndex);
        //圆角
        compareItemFlexPanelAp.setRadius("8px");
        Style style = new Style();
        //边框
        LabelUtils.setBorder(style, "1px solid #d7d7e5");
        LabelUtils.setMargin(style, "", "20px", "", "");
        compareItemFlexPanelAp.setStyle(style);

        return compareItemFlexPanelAp;

    }

    private FlexPanelAp createCompareItemTitleFlexPanelAp(DynamicObject resultRecord) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // Parts that are never updated or clicked get random keys. Only the element labels and
        // trace panels need predictable ones.
        flexPanelAp.setKey(UUID.randomUUID().toString());
        flexPanelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        LabelUtils.setMargin(style, "10px", "", "20px", "");
        flexPanelAp.setStyle(style);

        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), resultRecord.getString("title"), 16, "#212121", "", "600");
        flexPanelAp.getItems().add(labelAp);
        return flexPanelAp;
    }

    private LabelAp createCompareItemExistLabelAp(DynamicObject resultRecord) {
        // An "exist" that is set and not the YES code shows "judged as risk when the following
        // does not exist". YES or an empty value shows "judged as risk when the following exists".
        String text = (!BooleanEnum.YES.getCode().equalsIgnoreCase(resultRecord.getString("exist")) && !StringUtil.isEmpty(resultRecord.getString("exist")))
                ? ResManager.loadKDString("不存在以下情况时判定为风险：", "RiskSampleResultPlugin_1", "taxc-tctrc-formplugin")
                : ResManager.loadKDString("存在以下情况时判定为风险：", "RiskSampleResultPlugin_0", "taxc-tctrc-formplugin");
        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), text, 14, "#666666", "", "");
        Style style = new Style();
        LabelUtils.setMargin(style, "10px", "", "20px", "");
        labelAp.setStyle(style);

        return labelAp;
    }


    private FlexPanelAp createCompareItemContent(DynamicObject resultRecord, Map<Long, List<FilterElement>> resultRecordFilterElementMap, Map<String, String> elementIdNameMap, Map<String, String> elementIdResultMap, int rowIndex, Map<String, Object> customParamMap) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(UUID.randomUUID().toString());
        flexPanelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        LabelUtils.setMargin(style, "10px", "10px", "20px", "");
        flexPanelAp.setStyle(style);
        // Conditions are rendered in stored order as one row of labels.
        List<FilterElement> filterElements = resultRecordFilterElementMap.get(resultRecord.getLong("id"));
        boolean isSelectedElement = false;
        int index = 0;
        for (FilterElement filterElement : filterElements) {
            if (StringUtils.isNotEmpty(filterElement.getBracketLeft())) {
                // split("") gives one label per character. "((" becomes two "(" labels.
                for (String symbol : filterElement.getBracketLeft().split("")) {
                    flexPanelAp.getItems().add(createFilterElementSymbolLabel(symbol));
                }
            }
            if (filterElement.getElement() != null) {
                String elementId = filterElement.getElement().getId();
                // Both the name and the value are looked up by the string id. A missing value is
                // shown with the no-value text.
                LabelAp filterElementElementLabel = createFilterElementElementLabel(resultRecord.getString("id"), elementIdNameMap.get(elementId), elementId, elementIdResultMap.get(elementId), rowIndex);
                if (rowIndex == 1 && !isSelectedElement) {
                    isSelectedElement = true;
                }
                flexPanelAp.getItems().add(filterElementElementLabel);
            }
            if (StringUtils.isNotEmpty(filterElement.getCondition())) {
                flexPanelAp.getItems().add(createFilterElementSymbolLabel(filterElement.getCondition()));
            }
            // Contrast type "1" compares against another element, rendered as a clickable element
            // label. Any other type shows the typed input as a constant.
            if ("1".equals(filterElement.getContrasType())) {
                String elementId = filterElement.getContrastValue().getElement().getId();
                LabelAp filterElementElementLabel = createFilterElementElementLabel(resultRecord.getString("id"), elementIdNameMap.get(elementId), elementId, elementIdResultMap.get(elementId), rowIndex);
                if (rowIndex == 1 && !isSelectedElement) {
                    isSelectedElement = true;
                }
                flexPanelAp.getItems().add(filterElementElementLabel);
            } else {
                flexPanelAp.getItems().add(createFilterElementConstantLabel(filterElement.getContrastValue().getInput()));
            }
            if (StringUtils.isNotEmpty(filterElement.getBracketRight())) {
                for (String symbol : filterElement.getBracketRight().split("")) {
                    flexPanelAp.getItems().add(createFilterElementSymbolLabel(symbol));
                }
            }
            if (StringUtils.isNotEmpty(filterElement.getOperator())) {
                // A connector is shown only between conditions. With three conditions, operators
                // are drawn after the first two, and the last condition's operator is ignored.
                if (index < filterElements.size() - 1) {
                    // "&" is shown as "and" (且). Any other operator is shown as "or" (或).
                    String value = !ObjectUtils.notEqual("&", filterElement.getOperator())
                            ? ResManager.loadKDString("且", "RiskSampleResultPlugin_2", "taxc-tctrc-formplugin")
                            : ResManager.loadKDString("或", "RiskVerifyResultPlugin_1", "taxc-tctrc-formplugin");
                    flexPanelAp.getItems().add(createFilterElementConditionLabel(value));
                }
            }
            index++;
        }
        return flexPanelAp;
    }

    /**
     * Brackets and comparison conditions use the largest font in the expression row.
     */
    private LabelAp createFilterElementSymbolLabel(String symbol) {
        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), symbol, 20, "#212121", "", "400px");
        Style style = new Style();
        LabelUtils.setMargin(style, "3px", "3px", "", "10px");
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * Constant comparison values are drawn one size below brackets.
     */
    private LabelAp createFilterElementConstantLabel(String constant) {
        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), constant, 16, "#212121", "", "400px");
        Style style = new Style();
        LabelUtils.setMargin(style, "5px", "5px", "", "10px");
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * The "and"/"or" connector uses the smallest font of the row.
     */
    private LabelAp createFilterElementConditionLabel(String condition) {
        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), condition, 14, "#212121", "", "400px");
        Style style = new Style();
        LabelUtils.setMargin(style, "6px", "6px", "", "10px");
        labelAp.setStyle(style);
        return labelAp;
    }

    private LabelAp createFilterElementElementLabel(String resultRecordId, String elementName, String elementId, String value, int index) {
        // The random UUID keeps keys unique when the same element appears twice in one record. The
        // row stays last so the handlers can read it at a fixed position.
        String key = PREFIX_COMPARE_ITEM_ELEMENT_LABEL_KEY + resultRecordId + "_" + elementId + "_" + UUID.randomUUID() + "_" + index;
        // Example: name "Revenue" with value "120.5" gives "Revenue  （120.5）". An empty value or
        // the literal text "null" is shown with getFormatNoValueString().
        String labelName = elementName + "  （" + (StringUtils.isEmpty(value) || "null".equals(value) ? getFormatNoValueString() : value) + "）";
        LabelAp labelAp = LabelUtils.createLabelAp(key, labelName, 14, "#212121", "#F2F6FF", "400px");
        labelAp.setRadius("4px");
        Style style = new Style();
        LabelUtils.setPadding(style, "5px", "5px", "5px", "5px");
        // The border colour matches the background, so it stays invisible until
        // changeIndexRangeSelectedStyle paints it blue. Restoring uses this same colour.
        LabelUtils.setBorder(style, "1px solid #F2F6FF");
        LabelUtils.setMargin(style, "", "", "", "10px");
        labelAp.setStyle(style);
        // Element labels are the only clickable parts of the expression. Their key prefix is what
        // onGetControl matches.
        labelAp.setClickable(true);
        return labelAp;
    }

    /**
     * Empty placeholder that is filled or cleared later through updateControlMetadata under this
     * key.
     */
    private FlexPanelAp createIndexTraceFlexPanelAp(DynamicObject resultRecord, int rowIndex) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(PREFIX_INDEX_TRACE_FLEX_KEY + resultRecord.getString("id") + "_" + rowIndex);
        flexPanelAp.setWidth(new LocaleString("100%"));
        return flexPanelAp;
    }

    /**
     * Wrapper whose items (the title, then the formula panel added by the caller) are copied into
     * the trace update.
     */
    private FlexPanelAp createIndexTraceFlexPanelApAfterSelected() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(UUID.randomUUID().toString());
        flexPanelAp.getItems().add(createIndexTraceTitleFlexPanelAp());
        return flexPanelAp;
    }

    /**
     * Title row of a trace: a 20px icon followed by the "compare item trace" heading.
     */
    private FlexPanelAp createIndexTraceTitleFlexPanelAp() {
        FlexPanelAp titleFlexPanelAp = new FlexPanelAp();
        titleFlexPanelAp.setKey(UUID.randomUUID().toString());
        Style titleStyle = new Style();
        LabelUtils.setMargin(titleStyle, "20px", "", "20px", "");
        titleFlexPanelAp.setStyle(titleStyle);

        ImageAp imageAp = new ImageAp();
        imageAp.setWidth(new LocaleString("20px"));
        imageAp.setHeight(new LocaleString("20px"));
        imageAp.setKey(UUID.randomUUID().toString());
        imageAp.setImageKey("/kingdee/taxc/images/pc/riskresult/creditscore_2.png");
        titleFlexPanelAp.getItems().add(imageAp);

        LabelAp titleLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), ResManager.loadKDString("比对项追溯", "RiskVerifyResultPlugin_0", "taxc-tctrc-formplugin"), 16, "#212121", "", "600");
        Style titleLabelStyle = new Style();
        LabelUtils.setMargin(titleLabelStyle, "", "", "10px", "");
        titleLabel.setStyle(titleLabelStyle);
        titleFlexPanelAp.getItems().add(titleLabel);

        return titleFlexPanelAp;
    }

    /**
     * 追溯指标控件
     *
     * @return
     */
    private FlexPanelAp createIndexTraceElementFormulaFlexPanelAp(DynamicObject elementObject, Map<String, String> elementIdResultMap, List<Formula> formulas, Map<String, DynamicObject> elementNumberKeyMap) {
        FlexPanelAp elementFormulaFlexPanelAp = new FlexPanelAp();
        elementFormulaFlexPanelAp.setKey(UUID.randomUUID().toString());
        elementFormulaFlexPanelAp.setWidth(new LocaleString("100%"));
        Style elementFormulaFlexStyle = new Style();
        LabelUtils.setMargin(elementFormulaFlexStyle, "10px", "20px", "20px", "");
        elementFormulaFlexPanelAp.setStyle(elementFormulaFlexStyle);
        elementFormulaFlexPanelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIGRpc3BsYXk6IGZsZXg7XG4gIGZsZXgtd3JhcDogd3JhcDtcbiAganVzdGlmeS1jb250ZW50OiBmbGV4LXN0YXJ0O1xuICAvKiBnYXA6MTBweDsgKi9cbn1cblxuLyog5Zue6YCA5qC35byPICovXG4kID4gKiB7XG4gICAgbWFyZ2luLXJpZ2h0OiAxMHB4O1xuICAgIG1hcmdpbi1ib3R0b206IDEwcHg7XG59XG5cbi8qIOacgOWQjuS4gOS4quWFg+e0oOWOu+aOieWPs+i+uei3neWSjOS4i+i+uei3nSAqL1xuJCA+ICo6bGFzdC1jaGlsZCB7XG4gICAgbWFyZ2luLXJpZ2h0OiAwO1xuICAgIG1hcmdpbi1ib3R0b206IDA7XG59In0=");
        // The selected element's own box, with its value, always comes first.
        elementFormulaFlexPanelAp.getItems().add(createIndexTraceElementFlexPanelAp(elementObject, elementIdResultMap.get(elementObject.getString("id"))));
        //底层指标展示
        if (elementObject.getBoolean("bottom")) {
            return elementFormulaFlexPanelAp;
        }
        //非底层指标，展示组成指标的计算过程
        elementFormulaFlexPanelAp.getItems().add(createIndexTraceOperatorLabelAp("="));
        // Tokens are drawn in formula order. Example: tokens [element A, "/", element B] render as
        // "X = A / B" with each element's value.
        for (Formula formula : formulas) {
            if ("1".equals(formula.getType())) {
                // Every type "1" code must match an element number found earlier, or the next line
                // has no element to read.
                DynamicObject element = elementNumberKeyMap.get(formula.getCode());
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceElementFlexPanelAp(element, elementIdResultMap.get(element.getString("id"))));
            } else if ("2".equals(formula.getType())) {
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceOperatorLabelAp(formula.getName()));
            } else if ("3".equals(formula.getType())) {
                elementFormulaFlexPanelAp.getItems().add(createIndexTraceConstantFlexPanelAp(formula.getName()));
            }
        }
        return elementFormulaFlexPanelAp;
    }

    /**
     * Box holding an element's clickable name above its value in large bold text.
     */
    private FlexPanelAp createIndexTraceElementFlexPanelAp(DynamicObject elementObject, String elementResult) {
        FlexPanelAp flexPanelAp = createElementFlexPanelAp();

        // Keyed with the element id so a click can open that element's info form. The UUID keeps
        // repeated elements apart.
        String elementNameKey = PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY + elementObject.getString("id") + "_" + UUID.randomUUID();
        // The non-breaking spaces push a ">" marker away from the name.
        LabelAp elementNameLabel = LabelUtils.createLabelAp(elementNameKey, elementObject.getString("name") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; >", 14, "#212121", "#F2F3FB", "400");
        elementNameLabel.setWidth(new LocaleString("226px"));
        //圆角
        elementNameLabel.setRadius("8px");
        elementNameLabel.setTextAlign("center");
        Style elementNameStyle = new Style();
        LabelUtils.setPadding(elementNameStyle, "3px", "3px", "5px", "5px");
        LabelUtils.setMargin(elementNameStyle, "10px", "10px", "10px", "10px");
        elementNameLabel.setStyle(elementNameStyle);
        elementNameLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        elementNameLabel.setClickable(true);
        flexPanelAp.getItems().add(elementNameLabel);

        // Empty values and the literal text "null" are shown with the same no-value text as the
        // compare-item labels.
        LabelAp elementResultLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), StringUtils.isEmpty(elementResult) || "null".equals(elementResult) ? getFormatNoValueString() : elementResult, 24, "#212121", "", "700");
        elementResultLabel.setWidth(new LocaleString("226px"));
        elementResultLabel.setTextAlign("center");
        Style elementResultStyle = new Style();
        LabelUtils.setMargin(elementResultStyle, "", "5px", "", "");
        elementResultLabel.setStyle(elementResultStyle);
        flexPanelAp.getItems().add(elementResultLabel);

        return flexPanelAp;
    }

    /**
     * Shared 226×88 bordered white shell, so element boxes and constant boxes have the same size.
     */
    private FlexPanelAp createElementFlexPanelAp() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(UUID.randomUUID().toString());
        flexPanelAp.setWidth(new LocaleString("226px"));
        flexPanelAp.setHeight(new LocaleString("88px"));
        //圆角
        flexPanelAp.setRadius("4px");
        flexPanelAp.setBackColor("#FFFFFF");
        Style style = new Style();
        LabelUtils.setBorder(style, "1px solid #d7d7e5");
        flexPanelAp.setStyle(style);
        flexPanelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        return flexPanelAp;
    }

    /**
     * Constant tokens reuse the element shell but show only the value, with no name label.
     */
    private FlexPanelAp createIndexTraceConstantFlexPanelAp(String constant) {
        FlexPanelAp flexPanelAp = createElementFlexPanelAp();
        LabelAp elementResultLabel = LabelUtils.createLabelAp(UUID.randomUUID().toString(), constant, 24, "#212121", "", "700");
        elementResultLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gICBwb3NpdGlvbjphYnNvbHV0ZTtcbiAgIHRvcDogNTAlO1xuICAgbGVmdDogNTAlO1xuICAgdHJhbnNmb3JtOiB0cmFuc2xhdGUoLTUwJSwgLTUwJSlcbn0ifQ==");
        flexPanelAp.getItems().add(elementResultLabel);
        return flexPanelAp;
    }

    /**
     * Operators and the leading "=" are drawn large and stretched to the full row height between
     * boxes.
     */
    private LabelAp createIndexTraceOperatorLabelAp(String operator) {
        LabelAp labelAp = LabelUtils.createLabelAp(UUID.randomUUID().toString(), operator, 32, "#212121", "", "400");
        labelAp.setHeight(new LocaleString("100%"));
        labelAp.setTextAlign("center");
        labelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIG1heC13aWR0aDoyMjZweDtcbn0ifQ==");
        return labelAp;
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Expression labels and trace name labels are told apart by key prefix. Any other key is
        // ignored here.
        if (key.startsWith(PREFIX_COMPARE_ITEM_ELEMENT_LABEL_KEY)) {
            //选择的是比对项中的指标
            //还原之前选中指标的样式，并隐藏其指标追溯
            String selectedCompareItemElement = this.getPageCache().get(CACHE_CURRENT_SELECT_ELEMENT_KEY);
            // The previous selection, if any, is un-highlighted and its trace is emptied and
            // hidden before anything else. This keeps at most one trace open.
            if (StringUtils.isNotEmpty(selectedCompareItemElement)) {
                changeIndexRangeSelectedStyle(selectedCompareItemElement, "1px solid #F2F6FF", "#212121");
                String[] elementKeySplit = selectedCompareItemElement.split("_");
                String resultRecordId = elementKeySplit[1];
                String rowIndex = elementKeySplit[4];
                String indexTraceFlexKey = PREFIX_INDEX_TRACE_FLEX_KEY + resultRecordId + "_" + rowIndex;
                Map<String, Object> map = new HashMap<>(2);
                map.put("items", new ArrayList<>(0));
                map.put("vi", 0);
                this.getView().updateControlMetadata(indexTraceFlexKey, map);
            }
            //选择的指标跟上次一样，则隐藏即可。
            if (key.equals(selectedCompareItemElement)) {
                this.getPageCache().remove(CACHE_CURRENT_SELECT_ELEMENT_KEY);
                return;
            }
            // CACHE_RESULT_ID_KEY comes from the parent class and must already hold the result id.
            // Without it, parsing throws.
            Long riskResultId = Long.parseLong(this.getPageCache().get(CACHE_RESULT_ID_KEY));
            DynamicObject riskResultObject = RiskResultBusiness.queryDataById(riskResultId, "startdate,enddate,runorg.id");
            selectedCompareItemElement(key, riskResultObject);
            // The new key is remembered only after its trace is built, so the next click can
            // restore it.
            this.getPageCache().put(CACHE_CURRENT_SELECT_ELEMENT_KEY, key);
        } else if (key.startsWith(PREFIX_INDEX_TRACE_ELEMENT_LABEL_KEY)) {
            // Example: "indextrace_elementname_202_<uuid>" gives element id 202.
            Long elementId = Long.parseLong(key.split("_")[2]);
            // "bottom" and "number" are loaded along with the id for showElementInfoForm.
            DynamicObject elementObject = ElementBusiness.queryElementByIds(Collections.singletonList(elementId), "id,bottom,number").get(0);
            showElementInfoForm(elementObject);
        }
    }
}
