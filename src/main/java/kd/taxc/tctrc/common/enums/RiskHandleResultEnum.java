package kd.taxc.tctrc.common.enums;

/**
 * Result of a handling action: the "result" of the handle records and the run result's
 * "dealresult". A recalculation writes "1" to dealresult, so RECALCULATE is "1".
 */
public enum RiskHandleResultEnum {
    /** 重新计算 */
    RECALCULATE("1"),
    /** 正常 */
    NORMAL("2"),
    /** 风险 */
    RISK("3"),
    /** 取消处理 */
    CANCEL_HANDLE("4");

    private final String code;

    RiskHandleResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
