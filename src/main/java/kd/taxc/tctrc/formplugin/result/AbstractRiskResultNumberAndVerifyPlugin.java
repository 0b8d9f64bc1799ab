/*
 * Drives a risk-result detail page that shows one tax element: it builds the element labels for a
 * custom panel, fetches the element's values over a run of periods and draws them as a smoothed
 * line chart, and opens an element info form on demand. getElementsByPeriod returns a map of
 * period labels, values and empty flags, and initChart reads that map to draw the chart.
 * displayElementAndChart ties the chart to the description, offset and name controls.
 * createElementFlexPanelAp records its label keys in the form's custom parameters. The page cache
 * supplies the risk result id and the list of control keys to clear.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.business.tdm.TdmElementGroupBusiness;
import kd.taxc.tctrc.common.element.Element;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractRiskResultNumberAndVerifyPlugin extends AbstractRiskResultDetailPlugin {

    protected static final String ELEMENT_DESC = "elementdesc";

    protected static final String ELEMENT_NAME = "elementname";

    private static final String KEY_DEVIATIONTIME = "deviationtime";

    protected static final String RUNORG = "runorg";

    protected static final String CALTYPE = "caltype";

    protected static final String STARTDATE = "startdate";

    protected static final String ENDDATE = "enddate";

    /**
     * Fallback text shown in the description field when an element has no description.
     */
    private static String getNoExistMsg() {
        return ResManager.loadKDString("暂无描述信息。",
                "AbstractResultPlugin_22", "taxc-tctrc-formplugin");
    }

    /**
     * Copies the run organisation, calculation type and period bounds from the stored risk result
     * into the page model, so the header fields match the result being viewed.
     */
    @Override
    public void initOtherBizContent(DynamicObject riskResultObject) {
        getModel().setValue(RUNORG, riskResultObject.getDynamicObject(RUNORG));
        getModel().setValue(CALTYPE, riskResultObject.getString(CALTYPE));
        getModel().setValue(STARTDATE, riskResultObject.get(STARTDATE));
        getModel().setValue(ENDDATE, riskResultObject.get(ENDDATE));
    }

    /**
     * Builds one chart axis. The x axis is a category axis with no title, and the y axis is a
     * value axis titled with a percent sign when values are rates. Both hide their ticks and draw
     * a grey axis line.
     */
    protected Axis createCategoryAxis(Chart chart, boolean isX, boolean isRateType) {
        Axis axis = null;
        String yAxisName = isRateType ? " % " : "";
        if (isX) {
            axis = chart.createXAxis("", AxisType.category);
        } else {
            axis = chart.createYAxis(yAxisName, AxisType.value);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis, "#999999");
        return axis;
    }

    /**
     * The colour is nested as axisLine.lineStyle.color, so it is wrapped in two maps before being
     * set on the axis.
     */
    private void setLineColor(Axis axis, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Builds a centred label. A clickable label shows the name and value on two lines inside a
     * blue rounded border, while a plain label shows only the text and ignores value. Both get the
     * same side and bottom margins.
     */
    protected LabelAp createLabel(String key, String text, String value, boolean clickable) {
        LabelAp stageLabelAp = new LabelAp();
        stageLabelAp.setId(key);
        stageLabelAp.setKey(key);
        stageLabelAp.setAlignSelf("center");
        stageLabelAp.setTextAlign("center");
        Style style = new Style();
        if (clickable) {
            stageLabelAp.setName(new LocaleString(text + "\r\n" + value));
            stageLabelAp.setForeColor("#5E80EB");
            stageLabelAp.setClickable(true);
            stageLabelAp.setFontSize(12);
            Border border = new Border();
            border.setBottom("1px solid #5582F3");
            border.setLeft("1px solid #5582F3");
            border.setRight("1px solid #5582F3");
            border.setTop("1px solid #5582F3");
            style.setBorder(border);
            Padding padding = new Padding();
            padding.setTop("3px");
            padding.setBottom("3px");
            padding.setLeft("10px");
            padding.setRight("10px");
            style.setPadding(padding);
            Margin margin = new Margin();
            margin.setLeft("3px");
            margin.setRight("3px");
            margin.setBottom("10px");
            style.setMargin(margin);
            stageLabelAp.setRadius("4px");
            stageLabelAp.setStyle(style);
        } else {
            stageLabelAp.setName(new LocaleString(text));
            //设置标签样式
            Margin margin = new Margin();
            margin.setLeft("3px");
            margin.setRight("3px");
            margin.setBottom("10px");
            style.setMargin(margin);
            stageLabelAp.setStyle(style);
        }
        return stageLabelAp;
    }

    /**
     * Collects one element's values for the periods leading up to startDate and returns them under
     * "period" (labels), "result" (values at scale 4) and "isEmptyField" (per-period flags), the
     * three keys initChart reads. calType picks monthly, quarterly or half-yearly windows, and any
     * other value gives yearly ones. diffMonth moves the monthly query dates back by that many
     * months, and the labels of every mode too.
     */
    public Map<String, List> getElementsByPeriod(long runOrg, String elementCode, String calType, Date startDate, Date endDate, int diffMonth) {

        RiskElementSqlService elementSqlService = new RiskElementSqlService();
        // 元素取值
        Map<String, String> map = new HashMap<>();
        // 查询期间
        List<Map<String, String>> periodsList = new ArrayList<>();
        // 横坐标
        List<String> periodList = new ArrayList<>();
        // 纵坐标
        List<BigDecimal> resultList = new ArrayList<>();
        // 是否数据为空标志字段
        List<String> isEmptyFieldList = new ArrayList<>();
        // 返回值
        Map<String, List> mapResult = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // 1.计算周期类型：月  主要是报告期间减12个月的数据
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            // 月
            calendar.add(Calendar.MONTH, -12);
            for (int i = 0; i < 12; i++) {
                calendar.add(Calendar.MONTH, 1);
                if (i == 0) {
                    DateUtils.format(calendar.getTime());
                }
                Date date = calendar.getTime();
                // Worked example: with diffMonth 2 the June slot becomes April, and both its label
                // and its query range cover April.
                Date deviationDate = DateUtils.addMonth(date, -diffMonth);
                String dd = DateUtils.formatMonth(deviationDate);
                String periodStartDate = DateUtils.format(deviationDate);
                String periodEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(deviationDate));
                periodList.add(dd);
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", periodStartDate);
                periodMap.put("endDate", periodEndDate);
                periodsList.add(periodMap);
            }
            // All twelve month ranges go to a single query, whereas the other modes query once per
            // window.
            List<Element> list = elementSqlService.queryElementValue(String.valueOf(runOrg), elementCode, periodsList);
            // When the query returns nothing, the result and flag lists stay empty while period
            // holds twelve labels, so initChart ends up with no categories.
            if (CollectionUtils.isNotEmpty(list)) {
                Map<String, String> isEmptyFieldMap = new HashMap<>(16);
                for (Element element : list) {
                    // The query dates are already shifted, so the start date is the period label as it is.
                    String key = DateUtils.format(DateUtils.stringToDate(element.getStartData()), "yyyy-MM");
                    String value = element.getValue();
                    String isEmptyField = element.getIsEmptyField();
                    map.put(key, value);
                    isEmptyFieldMap.put(key, isEmptyField);
                }

                // Walks the labels in order so values line up with them; a month with no row is
                // charted as 0 and its flag stays null.
                for (String s : periodList) {
                    String str = map.get(s);
                    String isEmptyField = isEmptyFieldMap.get(s);
                    if (str != null) {
                        // Half-up rounding, so 0.12345 becomes 0.1235.
                        resultList.add(BigDecimalUtil.toBigDecimal(str).setScale(4, RoundingMode.HALF_UP));
                    } else {
                        resultList.add(BigDecimalUtil.toBigDecimal(0));
                    }
                    isEmptyFieldList.add(isEmptyField);
                }
            }
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            //2.季
            Map<String, String> quarterStr = new HashMap<String, String>() {{
                put("01", "Q1");put("02", "Q1");put("03", "Q1");
                put("04", "Q2");put("05", "Q2");put("06", "Q2");
                put("07", "Q3");put("08", "Q3");put("09", "Q3");
                put("10", "Q4");put("11", "Q4");put("12", "Q4");
            }};
            // 季
            calendar.add(Calendar.MONTH, -9);
            for (int i = 0; i < 4; i++) {
                // The query starts at the unshifted month, while the label below is taken from the
                // diffMonth-shifted date.
                String start = DateUtils.format(calendar.getTime());
                String startStr = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -diffMonth));
                calendar.add(Calendar.MONTH, 3);
                String end = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -1));

                // Year and month come from the first two dash-separated parts of the formatted
                // date, and the month string picks Q1 to Q4 from the map above, giving a label of
                // the form year-Q4.
                String[] timeStr = startStr.split("-");
                String year = timeStr[0];
                String month = timeStr[1];
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", start);
                // 取区间结束月的最后一天日期查询
                end = DateUtils.getLastDateOfMonthStr(DateUtils.stringToDate(end), "yyyy-MM-dd");
                periodMap.put("endDate", end);
                List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg), elementCode, new ArrayList<Map<String, String>>() {{
                    add(periodMap);
                }});

                BigDecimal bigDecimal = BigDecimal.ZERO;
                String isEmptyField = null;
                // Values of all returned rows are summed. The flag comes from the last row and
                // stays null when the query returns no rows.
                for (Element element : elements) {
                    bigDecimal = bigDecimal.add(BigDecimalUtil.toBigDecimal(element.getValue()));
                    isEmptyField = element.getIsEmptyField();
                }
                isEmptyFieldList.add(isEmptyField);
                resultList.add(bigDecimal.setScale(4, RoundingMode.HALF_UP));
                periodList.add(year + "-" + quarterStr.get(month));
            }

        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equalsIgnoreCase(calType)) {
            //3.半年
            calendar.add(Calendar.MONTH, -6);
            for (int i = 0; i < 2; i++) {
                String start = DateUtils.format(calendar.getTime());
                String startStr = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -diffMonth));
                calendar.add(Calendar.MONTH, 6);
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", start);
                periodMap.put("endDate", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(calendar.getTime(), -1))));
                List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg), elementCode, new ArrayList<Map<String, String>>() {{
                    add(periodMap);
                }});
                BigDecimal bigDecimal = BigDecimal.ZERO;
                String isEmptyField = null;
                for (Element element : elements) {
                    bigDecimal = bigDecimal.add(BigDecimalUtil.toBigDecimal(element.getValue()));
                    isEmptyField = element.getIsEmptyField();
                }
                isEmptyFieldList.add(isEmptyField);
                resultList.add(bigDecimal.setScale(4, RoundingMode.HALF_UP));
                String[] timeStr = startStr.split("-");
                String year = timeStr[0];
                // A shifted start month of 7 or later gets the second-half wording and anything
                // earlier the first-half wording; the year plus that wording is then put into the
                // localized year pattern.
                String half = Integer.parseInt(timeStr[1]) >= 7 ? ResManager.loadKDString("下半",
                        "AbstractResultPlugin_20", "taxc-tctrc-formplugin") : ResManager.loadKDString("上半",
                        "AbstractResultPlugin_21", "taxc-tctrc-formplugin");
                periodList.add(String.format(ResManager.loadKDString("%s年", "AbstractResultPlugin_31", "taxc-tctrc-formplugin"), year + half));
            }
        } else {
            //4.年
            calendar.add(Calendar.YEAR, -1);
            for (int i = 0; i < 2; i++) {
                String start = DateUtils.format(calendar.getTime());
                String startStr = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -diffMonth));
                calendar.add(Calendar.YEAR, 1);
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", start);
                periodMap.put("endDate", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(calendar.getTime(), -1))));
                List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg), elementCode, new ArrayList<Map<String, String>>() {{
                    add(periodMap);
                }});
                BigDecimal bigDecimal = BigDecimal.ZERO;
                String isEmptyField = null;
                for (Element element : elements) {
                    bigDecimal = bigDecimal.add(BigDecimalUtil.toBigDecimal(element.getValue()));
                    isEmptyField = element.getIsEmptyField();
                }
                isEmptyFieldList.add(isEmptyField);
                resultList.add(bigDecimal.setScale(4, RoundingMode.HALF_UP));
                String[] timeStr = startStr.split("-");
                String year = timeStr[0];
                periodList.add(String.format(ResManager.loadKDString("%s年", "AbstractResultPlugin_31", "taxc-tctrc-formplugin"), year));
            }
        }
        mapResult.put("isEmptyField", isEmptyFieldList);
        mapResult.put("period", periodList);
        mapResult.put("result", resultList);
        return mapResult;

    }

    /**
     * Builds the control key for a formula label from fixed parts joined by "_&", and element
     * formulas (type "1") also carry their code. For example, a type "1" formula with code X at
     * index 2 outside the bottom panel gives "label_&bottomno_&X_&2". The index keeps keys
     * distinct within one panel.
     */
    protected String createElementLableKey(Formula formula, int index, boolean isBottom) {
        boolean isElement = formula.getType().equals("1");
        String prefix = "label_&";
        if (isBottom) {
            prefix += "bottom_&";
        } else {
            prefix += "bottomno_&";
        }
        if (isElement) {
            prefix += formula.getCode() + "_&";
        }
        prefix += index;
        return prefix;
    }

    /**
     * Deletes the controls whose keys are stored comma-separated in the page cache under
     * cacheKeys. Nothing happens when that entry is missing or empty, and the cache entry itself
     * is left as it is.
     */
    protected void doClearOldControl(Container container, String cacheKeys) {
        String keys = getPageCache().get(cacheKeys);
        if (StringUtils.isNotEmpty(keys)) {
            for (String key : keys.split(",")) {
                container.deleteControls(new String[]{key});
            }
        }
    }

    /**
     * Builds a title label at font size 16 with a 5px bottom margin, on top of the base label that
     * LabelUtils creates.
     */
    protected LabelAp createLabelAp(String fieldid, String title) {
        LabelAp labelAp = LabelUtils.createLabel(fieldid, title, null);
        labelAp.setFontSize(16);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("5px");
        style.setMargin(margin);
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * Fills the point-line chart named by control from the map getElementsByPeriod returns.
     * clearData runs first, so a redraw replaces the old series instead of adding to it. Rate
     * values are multiplied by 100 for display, so 0.1235 becomes 12.3500; other values are set to
     * scale 4.
     */
    protected void initChart(Map<String, List> datas, String name, String control, boolean isRateDisplay) {
        PointLineChart chart = getControl(control);
        chart.clearData();
        List<BigDecimal> resultList = datas.get("result");
        List<String> periodList = datas.get("period");
        List<String> isEmptyFieldList = datas.get("isEmptyField");
        //封装为空的时间
        List<String> periodsNewList = new ArrayList<>();
        // Periods flagged "true" get the no-value text appended to their label. The loop runs over
        // the flag list and reads periodList at the same index, so periodList must be at least as
        // long.
        if (isEmptyFieldList != null) {
            for (int i = 0; i < isEmptyFieldList.size(); i++) {
                if ("true".equals(isEmptyFieldList.get(i))) {
                    periodsNewList.add(periodList.get(i) + " " + getFormatNoValueString());
                } else {
                    periodsNewList.add(periodList.get(i));
                }
            }
        } else {
            periodsNewList = periodList;
        }
        BigDecimal[] values;
        if (isRateDisplay){
            List<BigDecimal> results = new LinkedList<BigDecimal>();
            for (BigDecimal val :resultList){
                results.add(val.multiply(new BigDecimal("100")));
            }
            values = results.toArray(new BigDecimal[resultList.size()]);
        }else{
            values = resultList.stream().map(b -> b.setScale(4, RoundingMode.HALF_UP)).collect(Collectors.toList()).toArray(new BigDecimal[resultList.size()]);
        }
        // Only the y axis is created here; its return value is not needed because its settings are
        // applied inside createCategoryAxis.
        createCategoryAxis(chart, false, isRateDisplay);
        LineSeries lineSeries = createLineSeries(chart, "", values);
        lineSeries.setSmooth(true);
        Axis xAxis = createCategoryAxis(chart, true, isRateDisplay);
        xAxis.setCategorys(periodsNewList);

        chart.setMargin(Position.left, "20");
        chart.setMargin(Position.right, "20");
        chart.setName(new LocaleString(name));
        chart.setTitleAlign(XAlign.center, YAlign.top);
        chart.setShowTooltip(true);
        chart.refresh();
    }


    /**
     * Builds a flex panel with one label per formula and records the new label keys and
     * "code&&&value" strings in the form's custom parameters "elementKeys" and "eletruekeys".
     * Entries from earlier calls stored there are appended after the new ones, so the lists grow
     * across panels. Null or empty formulas give an empty panel, but the parameters are still
     * written.
     */
    protected FlexPanelAp createElementFlexPanelAp(String flexkey, List<Formula> formulas, LoadCustomControlMetasArgs e, boolean isBottom, Map<String, DynamicObject> code2EleInfoMap) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(flexkey);
        List<String> elementKeys = new ArrayList<>();
        List<String> eleTrueKeys = new ArrayList<>(10);
        FormShowParameter formParameter = (FormShowParameter) e.getSource();
        if (formulas != null && formulas.size() != 0) {
            for (int i = 0; i < formulas.size(); i++) {
                Formula formula = formulas.get(i);
                // Only element formulas (type "1") are clickable, and the same test adds the code
                // to the label key.
                boolean clickable = formula.getType().equals("1");
                String keys = createElementLableKey(formula, i, isBottom);
                StringBuilder value = new StringBuilder();
                String elementNumber = formula.getCode();
                DynamicObject element = code2EleInfoMap.get(elementNumber);
                boolean isRateTypeElement = false;
                // Rate typing comes from the element's "typevalue" flag; a code missing from
                // code2EleInfoMap is treated as a plain number.
                if (null != element){
                    isRateTypeElement = element.getBoolean("typevalue");
                }
                // A value is shown unless the formula is flagged empty or its denominator is
                // flagged zero; in those cases the no-value text is shown instead.
                if (!"true".equals(formulas.get(i).getIsEmptyField()) && !"true".equals(formulas.get(i).getIsDenominatorZero())) {
                    BigDecimal decimal = BigDecimalUtil.toBigDecimal(formulas.get(i).getValue());
                    // Rates outside the bottom panel show as percentages with two decimals, so
                    // 0.12345 becomes 12.35%; everything else is shown at four decimals.
                    if (isRateTypeElement && (!isBottom)){
                        value.append(decimal.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP)).append('%');
                    }else{
                        value.append(BigDecimalUtil.setScale(decimal,4));
                    }
                } else {
                    value.append(getFormatNoValueString());
                }
                LabelAp label = createLabel(keys, StringUtils.trim(formulas.get(i).getName()), value.toString(), clickable);
                flex.getItems().add(label);
                elementKeys.add(keys);
                eleTrueKeys.add(elementNumber + "&&&" + value);
            }
        }
        List<String> listKeys = (List<String>) formParameter.getCustomParam("elementKeys");
        if (null != listKeys) {
            elementKeys.addAll(listKeys);
        }
        List<String> listEleTrueKeys = (List<String>) formParameter.getCustomParam("eletruekeys");
        if (null != listEleTrueKeys) {
            eleTrueKeys.addAll(listEleTrueKeys);
        }
        formParameter.setCustomParam("eletruekeys", eleTrueKeys);
        formParameter.setCustomParam("elementKeys", elementKeys);
        return flex;
    }

    /**
     * Fills the description, offset note and name controls for one element, then draws its chart.
     * A negative month picks the earlier-offset message and a positive one the later-offset
     * message, both with the absolute month count, and zero clears the note.
     */
    protected void displayElementAndChart(Map<String, List> resultMap, String eleName, String control, String eleCode,
                                          String desc, int month, Map map) {
        if (null != desc && !desc.isEmpty()) {
            getModel().setValue(ELEMENT_DESC, desc);
        } else {
            getModel().setValue(ELEMENT_DESC, getNoExistMsg());
        }
        Label deviationTimeLabel = getView().getControl(KEY_DEVIATIONTIME);
        if (0 > month) {
            deviationTimeLabel.setText(String.format(ResManager.loadKDString("(此元素的取值向前偏移%s个月)",
                    "FigureTargetResultPlugin_9", "taxc-tctrc-formplugin"), Math.abs(month)));
        } else if (0 < month) {
            deviationTimeLabel.setText(String.format(ResManager.loadKDString("(此元素的取值向后偏移%s个月)",
                    "FigureTargetResultPlugin_18", "taxc-tctrc-formplugin"), Math.abs(month)));
        } else {
            deviationTimeLabel.setText("");
        }
        // The no-data message is shown only while the page cache has no "isfirst" entry, and only
        // when map flags the value as empty or the denominator as zero.
        if (EmptyCheckUtils.isEmpty(getPageCache().get("isfirst"))) {
            if ("true".equals(map.get("isEmptyField")) || "true".equals(map.get("isDenominatorZero"))) {
                showMessage(getView(), getCalNoValueMessage());
            }
        }
        Label label = getView().getControl(ELEMENT_NAME);
        label.setText(eleName);
        // The chart is drawn only when an element group with this number exists, and its
        // "typevalue" flag decides whether values are shown as rates. Otherwise the chart control
        // is left as it was.
        QFilter qFilter = new QFilter("number", "=", eleCode);
        DynamicObject dynamicObject = TdmElementGroupBusiness.getTdmElementGroupSingleBus(qFilter);
        if (null != dynamicObject) {
            boolean isScale = dynamicObject.getBoolean("typevalue");
            initChart(resultMap, eleName, control, isScale);
        }
    }

    /**
     * Creates a line series with fixed blue item and line colours; smoothing is set here as well
     * as by the caller.
     */
    private LineSeries createLineSeries(Chart chart, String name, BigDecimal[] values) {
        LineSeries series = chart.createLineSeries(name);
        series.setData(values);
        series.setSmooth(true);
        // 设置外圆
        series.setItemColor("#3F83F2");
        series.setLineColor("#3F83F2");
        series.setColor("#73DCDD");
        return series;
    }

    /**
     * Shows the standard no-data message for the current calculation period.
     */
    protected void showMessage(IFormView view) {
        showMessage(view, getCalNoValueMessage());
    }

    protected String getCalNoValueMessage() {
        return ResManager.loadKDString("当前计算周期没有符合条件的数据。", "AbstractResultPlugin_29",
            "taxc-tctrc-formplugin");
    }
  
    /**
     * Opens the element info form as a modal, passing the element number and the risk result's
     * calculation type, run time, period and organisation. The page cache must hold the result id
     * under CACHE_RESULT_ID_KEY, because a missing or non-numeric entry makes Long.parseLong
     * throw.
     */
    protected void showElementInfoForm(DynamicObject elementObject) {
        Map<String, Object> customMap = new HashMap<>(7);
        customMap.put("number", elementObject.getString("number"));
        long riskResultId = Long.parseLong(getPageCache().get(CACHE_RESULT_ID_KEY));
        DynamicObject riskResultObject =
                RiskResultBusiness.queryDataById(riskResultId, "startdate,enddate,caltype,runtime,runorg.id");
        customMap.put("caltype", riskResultObject.get("caltype"));
        customMap.put("runtime", riskResultObject.get("runtime"));
        customMap.put("sssjq", riskResultObject.get("startdate"));
        customMap.put("sssjz", riskResultObject.get("enddate"));
        customMap.put("orgid", riskResultObject.get("runorg.id"));
        // Looks up the stored result for this element, period and organisation. Only the first row
        // is used, and a missing row or the string "null" is shown as the no-value text.
        DynamicObjectCollection elementResults = ElementResultBusiness.queryRiskElementResult(
                Collections.singletonList(elementObject.getLong("id")), riskResultObject.getDate("startdate"),
                riskResultObject.getDate("enddate"), riskResultObject.getLong("runorg.id"), "value");
        if (CollectionUtils.isEmpty(elementResults)) {
            customMap.put("eleval", getFormatNoValueString());
        } else {
        	String value = elementResults.get(0).getString("value");
            customMap.put("eleval","null".equals(value)?getFormatNoValueString():value);
        }
        // Bottom elements open the bottom info form, and all others open the general element info
        // form.
        String formNumber = elementObject.getBoolean("bottom") ?
                "tdm_ele_bottom_info" :
                "tdm_element_info";
        PageShowCommon.showForm(ShowType.Modal, formNumber, getView(), customMap, this);
    }
}
