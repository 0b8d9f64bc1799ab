package kd.taxc.tctrc.common.element;

/**
 * One item of a formula, as stored in JSON on elements (formula) and risks (json): type "1" is an
 * element (code = element number), "2" an operator (name = the symbol, brackets included) and "3" a
 * constant (name = the text). JSON keys are the bean property names.
 */
public class Formula {

    private String type;
    private String code;
    private String name;
    private String value;
    private String isEmptyField;
    private String isDenominatorZero;
    private String describe;
    private String startDate;

    public Formula() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The element value as numeric text; the text "null" means no value.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * "true" when the element had no value.
     */
    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }

    /**
     * "true" when a division by zero happened.
     */
    public String getIsDenominatorZero() {
        return isDenominatorZero;
    }

    public void setIsDenominatorZero(String isDenominatorZero) {
        this.isDenominatorZero = isDenominatorZero;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @Override
    public String toString() {
        return "Formula{type=" + type + ", code=" + code + ", name=" + name + ", value=" + value + "}";
    }
}
