package kd.taxc.tctrc.common.entity;

/**
 * One condition row of a verify-type risk, as stored in JSON (result records' json_tag): brackets,
 * the element compared, the comparison symbol, what it is compared with (another element when
 * contrasType is "1", else the constant input) and the operator joining it to the next row ("&" =
 * and, anything else = or). JSON keys are the bean property names.
 */
public class FilterElement {

    private String bracketLeft;
    private String bracketRight;
    private ElementInfo element;
    private String condition;
    private String contrasType;
    private ContrastValue contrastValue;
    private String operator;

    public FilterElement() {
    }

    public String getBracketLeft() {
        return bracketLeft;
    }

    public void setBracketLeft(String bracketLeft) {
        this.bracketLeft = bracketLeft;
    }

    public String getBracketRight() {
        return bracketRight;
    }

    public void setBracketRight(String bracketRight) {
        this.bracketRight = bracketRight;
    }

    public ElementInfo getElement() {
        return element;
    }

    public void setElement(ElementInfo element) {
        this.element = element;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getContrasType() {
        return contrasType;
    }

    public void setContrasType(String contrasType) {
        this.contrasType = contrasType;
    }

    public ContrastValue getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(ContrastValue contrastValue) {
        this.contrastValue = contrastValue;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * An element reference: its id (may be empty or "undefined" when none was chosen).
     */
    public static class ElementInfo {

        private String id;
        private String name;

        public ElementInfo() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The right-hand side of a condition: another element, or the constant text in input.
     */
    public static class ContrastValue {

        private ElementInfo element;
        private String input;

        public ContrastValue() {
        }

        public ElementInfo getElement() {
            return element;
        }

        public void setElement(ElementInfo element) {
            this.element = element;
        }

        public String getInput() {
            return input;
        }

        public void setInput(String input) {
            this.input = input;
        }
    }
}
