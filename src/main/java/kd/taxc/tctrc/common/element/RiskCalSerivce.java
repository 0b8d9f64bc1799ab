package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * The risk calculation: evaluates a risk's formula (a JSON list of Formula items) over the stored
 * element values of an org and period, and picks the level from the risk's deviation rows.
 */
public class RiskCalSerivce {
    private static final String ENTITY_RISK = "tctrc_risk_definition";
    private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";
    private static final String ENTITY_RISK_LEVEL = "tctrc_risk_level";
    private static final String TYPE_ELEMENT = "1";
    private static final String TYPE_OPERATOR = "2";
    private static final String TYPE_CONSTANT = "3";
    private static final String NO_VALUE = "null";
    private static final String INFINITY_MIN = "-∞";
    private static final String INFINITY_MAX = "+∞";
    /**
     * minborder and maxborder: "1" leaves the bound out of the band, "2" includes it.
     */
    private static final String BORDER_NO_INCLUDE = "1";
    private static final String BORDER_INCLUDE = "2";
    private static final int DIVIDE_SCALE = 10;
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)}");
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\d+(\\.\\d+)?|[-+*/()×÷]");

    /**
     * Recalculates the risk numbered riskNumber for the org and the period [startDate, endDate]
     * (dates as text; periodDate is not used). Keys: json, risklevel, riskscore, riskdesc, result
     * (a number or the text "null"), isDenominatorZero, isEmptyField ("true"/"false"). A sample
     * or verify risk is not calculated here: the result's stored values come back unchanged.
     */
    public static Map<String, String> calRisk(String resultId, Map<String, DynamicObject> eleInfoMap, String riskType,
                                              String orgId, String riskNumber, String periodDate, String startDate, String endDate) {
        DynamicObject risk = BusinessDataServiceHelper.loadSingle(ENTITY_RISK, "id,number,json,entryentity,risklevelentryentity",
                new QFilter[]{new QFilter("number", "=", riskNumber)});
        if (!RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            return getStoredResult(resultId, risk);
        }
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        String json = risk == null ? null : risk.getString("json");
        List<Formula> formulas = queryFormula(json, "0", start, end, orgId, eleInfoMap);
        // As the result page checks it: the formula is empty unless an element has a value or it
        // holds a constant; elements without a value count as 0.
        boolean isEmptyField = true;
        List<String> tokens = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        for (Formula formula : formulas) {
            if (TYPE_ELEMENT.equals(formula.getType())) {
                tokens.add(EmptyCheckUtils.isEmpty(formula.getValue()) ? "0" : formula.getValue());
                values.put(formula.getCode(), formula.getValue());
                if ("false".equals(formula.getIsEmptyField())) {
                    isEmptyField = false;
                }
            } else if (TYPE_OPERATOR.equals(formula.getType())) {
                tokens.add(formula.getName());
            } else if (TYPE_CONSTANT.equals(formula.getType())) {
                tokens.add(formula.getName());
                isEmptyField = false;
            }
        }
        Calculator calculator = new Calculator(tokens);
        BigDecimal value = isEmptyField ? null : calculator.evaluate();
        boolean isDenominatorZero = !isEmptyField && calculator.denominatorZero;

        Map<String, String> map = new HashMap<>(8);
        map.put("json", json);
        map.put("isEmptyField", String.valueOf(isEmptyField));
        map.put("isDenominatorZero", String.valueOf(isDenominatorZero));
        String levelId;
        String explain = null;
        if (isEmptyField || isDenominatorZero) {
            map.put("result", NO_VALUE);
            levelId = RiskResultLevelEnum.CALCULATE_ERROR.getCode();
        } else {
            String result = value.stripTrailingZeros().toPlainString();
            map.put("result", result);
            DynamicObject deviationRow = getMatchedDeviationRow(risk, orgId, result);
            levelId = deviationRow == null ? RiskResultLevelEnum.NON_RISK.getCode() : deviationRow.getString("rlevel.id");
        }
        DynamicObject levelRow = getLevelRow(risk, levelId);
        String riskScore = levelRow == null ? null : levelRow.getString("riskscore");
        if (EmptyCheckUtils.isEmpty(riskScore)) {
            riskScore = getDefaultScore(levelId);
        }
        if (levelRow != null && !isEmptyField && !isDenominatorZero) {
            explain = replaceVariables(levelRow.getString("explain"), values, eleInfoMap, orgId, start, end);
        }
        map.put("risklevel", levelId);
        map.put("riskscore", riskScore);
        map.put("riskdesc", explain == null ? "" : explain);
        return map;
    }

    /**
     * The formula items of json in stored order, each element item filled for the org and period:
     * value (the sum of its stored values, null when none), isEmptyField, isDenominatorZero
     * ("false"), name and describe (from code2EleInfoMap) and startDate (yyyy-MM-dd). Both types,
     * "0" (checks) and "1" (display), give the same items.
     */
    public static List<Formula> queryFormula(String json, String type, Date start, Date end, String orgId,
                                             Map<String, DynamicObject> code2EleInfoMap) {
        List<Formula> formulas = ElementUtil.getFormulaObject(json);
        String startText = start == null ? null : DateUtils.format(start);
        for (Formula formula : formulas) {
            if (!TYPE_ELEMENT.equals(formula.getType())) {
                continue;
            }
            DynamicObject element = code2EleInfoMap == null ? null : code2EleInfoMap.get(formula.getCode());
            if (element != null) {
                formula.setName(element.getString("name"));
                formula.setDescribe(element.getString("description"));
            }
            String value = getElementValue(orgId, formula.getCode(), start, end);
            formula.setValue(value);
            formula.setIsEmptyField(String.valueOf(value == null));
            formula.setIsDenominatorZero("false");
            formula.setStartDate(startText);
        }
        return formulas;
    }

    /**
     * True when a divisor of the expression is 0. The expression is a formula JSON (element
     * values taken from the items' "value"; none or "null" counts as 0) or plain arithmetic text.
     */
    public static Boolean isDenominatorZero(String expression) {
        if (EmptyCheckUtils.isEmpty(expression)) {
            return Boolean.FALSE;
        }
        List<String> tokens = new ArrayList<>();
        if (expression.trim().startsWith("[")) {
            for (Formula formula : ElementUtil.getFormulaObject(expression)) {
                if (TYPE_ELEMENT.equals(formula.getType())) {
                    String value = formula.getValue();
                    tokens.add(EmptyCheckUtils.isEmpty(value) || NO_VALUE.equals(value) ? "0" : value);
                } else if (TYPE_OPERATOR.equals(formula.getType()) || TYPE_CONSTANT.equals(formula.getType())) {
                    tokens.add(formula.getName());
                }
            }
        } else {
            Matcher matcher = TOKEN_PATTERN.matcher(expression);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }
        Calculator calculator = new Calculator(tokens);
        calculator.evaluate();
        return calculator.denominatorZero;
    }

    /**
     * "-∞" gives Integer.MIN_VALUE and "+∞" Integer.MAX_VALUE as text; anything else is returned
     * as it is.
     */
    public static String getRangeValueString(String s) {
        if (INFINITY_MIN.equals(s)) {
            return String.valueOf(Integer.MIN_VALUE);
        }
        if (INFINITY_MAX.equals(s)) {
            return String.valueOf(Integer.MAX_VALUE);
        }
        return s;
    }

    /**
     * "-∞" gives Integer.MIN_VALUE, "+∞" Integer.MAX_VALUE, a number itself; null or other text 0.
     */
    public static BigDecimal getRangeBigDecimal(String s) {
        return BigDecimalUtil.toBigDecimal(getRangeValueString(s));
    }

    /**
     * The deviation row chosen as the number result page highlights it: org-specific rows (orgs1
     * holds the org id) replace the default rows (no itemid, itemid "0" or no orgs1); only rows
     * with benchmarking1 "1" count; the offset from bmvalue1 is absolute, or in percent for
     * offset "2"; the first row whose band holds the offset wins.
     */
    private static DynamicObject getMatchedDeviationRow(DynamicObject risk, String orgId, String result) {
        if (risk == null) {
            return null;
        }
        List<DynamicObject> defaultRows = new ArrayList<>();
        List<DynamicObject> customRows = new ArrayList<>();
        for (DynamicObject row : risk.getDynamicObjectCollection("entryentity")) {
            if (EmptyCheckUtils.isEmpty(row.get("itemid")) || "0".equals(row.get("itemid")) || EmptyCheckUtils.isEmpty(row.get("orgs1"))) {
                defaultRows.add(row);
            } else if (orgId != null && String.valueOf(row.get("orgs1")).contains(orgId)) {
                customRows.add(row);
            }
        }
        List<DynamicObject> rows = customRows.isEmpty() ? defaultRows : customRows;
        for (DynamicObject row : rows) {
            if (!"1".equals(row.getString("benchmarking1"))) {
                continue;
            }
            if (isInBand(row, getOffset(result, row.get("bmvalue1"), row.getString("offset")))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The offset of a result from the benchmark: result - bmValue, or for offset type "2" that in percent of
     * bmValue. Worked out in decimals, so a result on a border lands on it (0.85 - 0.9 is -0.05, not
     * -0.050000000000000044); a 0 benchmark gives an infinite percentage (NaN for a 0 difference), as doubles would.
     */
    public static double getOffset(String result, Object bmValue, String offsetType) {
        BigDecimal bm = BigDecimalUtil.toBigDecimal(bmValue);
        BigDecimal diff = new BigDecimal(result.trim()).subtract(bm);
        if (!"2".equals(offsetType)) {
            return diff.doubleValue();
        }
        return bm.signum() == 0 ? diff.signum() / 0.0
                : diff.multiply(BigDecimal.valueOf(100)).divide(bm, DIVIDE_SCALE, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Tests the offset against the stored range and rangemax; "-∞"/"+∞" are open ends.
     */
    private static boolean isInBand(DynamicObject row, double offset) {
        String range = row.getString("range");
        String rangeMax = row.getString("rangemax");
        String minBorder = row.getString("minborder");
        String maxBorder = row.getString("maxborder");
        double min = getRangeBigDecimal(range).doubleValue();
        double max = getRangeBigDecimal(rangeMax).doubleValue();
        boolean aboveMin = BORDER_NO_INCLUDE.equals(minBorder) && (offset > min || INFINITY_MIN.equals(range))
                || BORDER_INCLUDE.equals(minBorder) && (offset >= min || INFINITY_MIN.equals(range));
        boolean belowMax = BORDER_NO_INCLUDE.equals(maxBorder) && (offset < max || INFINITY_MAX.equals(rangeMax))
                || BORDER_INCLUDE.equals(maxBorder) && (offset <= max || INFINITY_MAX.equals(rangeMax));
        return aboveMin && belowMax;
    }

    /**
     * The risk's level row (risklevelentryentity: rlevel, riskscore, explain) of that level.
     */
    private static DynamicObject getLevelRow(DynamicObject risk, String levelId) {
        if (risk == null || levelId == null) {
            return null;
        }
        for (DynamicObject row : risk.getDynamicObjectCollection("risklevelentryentity")) {
            if (levelId.equals(row.getString("rlevel.id"))) {
                return row;
            }
        }
        return null;
    }

    private static String getDefaultScore(String levelId) {
        if (!StringUtil.isNumeric(levelId)) {
            return null;
        }
        DynamicObject level = QueryServiceHelper.queryOne(ENTITY_RISK_LEVEL, "defaultscore",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(levelId))});
        return level == null ? null : level.getString("defaultscore");
    }

    /**
     * Replaces each ${number} of an element with its value for the org and period; other
     * placeholders and elements without a value stay as written.
     */
    private static String replaceVariables(String explain, Map<String, String> values, Map<String, DynamicObject> eleInfoMap,
                                           String orgId, Date start, Date end) {
        if (EmptyCheckUtils.isEmpty(explain)) {
            return explain;
        }
        Matcher matcher = VARIABLE_PATTERN.matcher(explain);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String code = matcher.group(1);
            String value = values.containsKey(code) ? values.get(code)
                    : (eleInfoMap != null && eleInfoMap.containsKey(code) ? getElementValue(orgId, code, start, end) : null);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The sum of the element's stored values in the period, as plain text; null when it has none.
     */
    private static String getElementValue(String orgId, String elementCode, Date start, Date end) {
        if (EmptyCheckUtils.isEmpty(orgId) || start == null || end == null) {
            return null;
        }
        Map<String, String> period = new HashMap<>(2);
        period.put("startDate", DateUtils.format(start));
        period.put("endDate", DateUtils.format(end));
        BigDecimal sum = null;
        for (Element element : new RiskElementSqlService().queryElementValue(orgId, elementCode, Collections.singletonList(period))) {
            if (!"true".equals(element.getIsEmptyField())) {
                sum = (sum == null ? BigDecimal.ZERO : sum).add(BigDecimalUtil.toBigDecimal(element.getValue()));
            }
        }
        return sum == null ? null : sum.stripTrailingZeros().toPlainString();
    }

    /**
     * A sample or verify risk: its result as stored, the json falling back to the risk's.
     */
    private static Map<String, String> getStoredResult(String resultId, DynamicObject risk) {
        Map<String, String> map = new HashMap<>(8);
        DynamicObject result = StringUtil.isNumeric(resultId) ? BusinessDataServiceHelper.loadSingle(Long.valueOf(resultId), ENTITY_RUN_RESULT) : null;
        String json = result == null ? null : result.getString("json");
        map.put("json", EmptyCheckUtils.isEmpty(json) && risk != null ? risk.getString("json") : json);
        if (result != null) {
            map.put("risklevel", result.getString("rlevel.id"));
            map.put("riskscore", result.getString("riskscore"));
            map.put("riskdesc", result.getString("riskdesc"));
            map.put("result", result.getString("result"));
            map.put("isDenominatorZero", String.valueOf(result.getBoolean("isdenominatorzero")));
            map.put("isEmptyField", String.valueOf(result.getBoolean("isemptyfield")));
        }
        return map;
    }

    /**
     * Recursive descent over the tokens: expr = term {(+|-) term}, term = factor {(*|/) factor},
     * factor = (+|-) factor | "(" expr ")" | number. A divisor of 0 sets denominatorZero and gives
     * 0; a missing or non-numeric operand counts as 0, so no input throws.
     */
    private static class Calculator {
        private final List<String> tokens;
        private int pos;
        private boolean denominatorZero;

        Calculator(List<String> tokens) {
            this.tokens = tokens;
        }

        BigDecimal evaluate() {
            pos = 0;
            denominatorZero = false;
            return expression();
        }

        private BigDecimal expression() {
            BigDecimal value = term();
            while (peek("+") || peek("-")) {
                String operator = tokens.get(pos++).trim();
                BigDecimal right = term();
                value = "+".equals(operator) ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (peek("*") || peek("×") || peek("/") || peek("÷")) {
                String operator = tokens.get(pos++).trim();
                BigDecimal right = factor();
                if ("*".equals(operator) || "×".equals(operator)) {
                    value = value.multiply(right);
                } else if (right.signum() == 0) {
                    denominatorZero = true;
                    value = BigDecimal.ZERO;
                } else {
                    value = value.divide(right, DIVIDE_SCALE, RoundingMode.HALF_UP);
                }
            }
            return value;
        }

        private BigDecimal factor() {
            if (pos >= tokens.size()) {
                return BigDecimal.ZERO;
            }
            if (peek("-")) {
                pos++;
                return factor().negate();
            }
            if (peek("+")) {
                pos++;
                return factor();
            }
            if (peek("(")) {
                pos++;
                BigDecimal value = expression();
                if (peek(")")) {
                    pos++;
                }
                return value;
            }
            String token = tokens.get(pos++);
            return BigDecimalUtil.toBigDecimal(token == null ? null : token.trim());
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos) != null && token.equals(tokens.get(pos).trim());
        }
    }
}
