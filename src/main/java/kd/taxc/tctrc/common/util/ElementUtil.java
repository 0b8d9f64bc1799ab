package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tctrc.common.element.Formula;

/**
 * Reads and rewrites formula JSON: an ordered list of Formula items (type "1" element with code =
 * element number, "2" operator with name = symbol, "3" constant with name = text).
 */
public class ElementUtil {

    /**
     * The items of a formula JSON in stored order; an empty list for empty input.
     */
    public static List<Formula> getFormulaObject(String formulaJson) {
        if (EmptyCheckUtils.isEmpty(formulaJson) || EmptyCheckUtils.isEmpty(formulaJson.trim())) {
            return new ArrayList<>();
        }
        List<Formula> formulas = SerializationUtils.fromJsonStringToList(formulaJson, Formula.class);
        return formulas == null ? new ArrayList<>() : formulas;
    }

    /**
     * Puts the value of element f.getCode() into every element item of that code in the json. An
     * element without a value gets the text "null".
     */
    public static String replaceContentToValue(String json, Formula f) {
        List<Formula> formulas = getFormulaObject(json);
        if (formulas.isEmpty()) {
            return json;
        }
        String value = EmptyCheckUtils.isEmpty(f.getValue()) ? "null" : f.getValue();
        for (Formula formula : formulas) {
            if ("1".equals(formula.getType()) && formula.getCode() != null && formula.getCode().equals(f.getCode())) {
                formula.setValue(value);
            }
        }
        return SerializationUtils.toJsonString(formulas);
    }
}
