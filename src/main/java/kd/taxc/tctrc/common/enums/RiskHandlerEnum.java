package kd.taxc.tctrc.common.enums;

/**
 * Handler dialogs of a risk result, by the code that ends the list operation key
 * ("donothing" + code).
 */
public enum RiskHandlerEnum {
    /** 处理历史 */
    HISTORY("history", "tctrc_handle_history"),
    /** 标记正常 */
    NORMAL("normal", "tctrc_handle_normal"),
    /** 标记风险 */
    RISK("risk", "tctrc_handle_risk"),
    /** 转交 */
    TRANSMIT("transmit", "tctrc_handle_transmit");

    private final String code;
    private final String formId;

    RiskHandlerEnum(String code, String formId) {
        this.code = code;
        this.formId = formId;
    }

    public String getCode() {
        return code;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * The handler with that code; an unknown code gives HISTORY, the read-only dialog (never null).
     */
    public static RiskHandlerEnum getEnumByCode(String code) {
        for (RiskHandlerEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return HISTORY;
    }
}
