package kd.taxc.tctrc.common.element;

/**
 * The value of one element for one period (start date as "yyyy-MM-dd").
 */
public class Element {

    private String number;
    private String startData;
    private String endData;
    private String value;
    private String isEmptyField;

    public Element() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Period start, "yyyy-MM-dd".
     */
    public String getStartData() {
        return startData;
    }

    public void setStartData(String startData) {
        this.startData = startData;
    }

    /**
     * Period end, "yyyy-MM-dd".
     */
    public String getEndData() {
        return endData;
    }

    public void setEndData(String endData) {
        this.endData = endData;
    }

    /**
     * Numeric text; the text "null" means no value.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * "true" when the element had no value for the period, else "false".
     */
    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }
}
