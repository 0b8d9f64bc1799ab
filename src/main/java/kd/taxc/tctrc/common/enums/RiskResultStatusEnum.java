package kd.taxc.tctrc.common.enums;

/**
 * Handling status of a risk run result as the result page shows it. Same field and codes as
 * DealStatusEnum.
 */
public enum RiskResultStatusEnum {
    /** 待处理 */
    WAIT_HANDLE("0"),
    /** 已处理 */
    HANDLED("1"),
    /** 转交中 */
    TRANSMITTING("2");

    private final String code;

    RiskResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
