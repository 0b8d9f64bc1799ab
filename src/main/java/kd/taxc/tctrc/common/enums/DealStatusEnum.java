package kd.taxc.tctrc.common.enums;

/**
 * Handling status of a risk run result (tctrc_risk_run_result.status). The codes equal those of
 * RiskResultStatusEnum, which names the same field.
 */
public enum DealStatusEnum {
    /** 待处理 */
    TO_DO("0"),
    /** 已处理 */
    DONE("1"),
    /** 转交中 */
    CHANING("2");

    private final String code;

    DealStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
