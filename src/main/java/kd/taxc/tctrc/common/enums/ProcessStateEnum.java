package kd.taxc.tctrc.common.enums;

/**
 * Process state of a risk evaluation (tctrc_risk_evaluation_new.processstate).
 */
public enum ProcessStateEnum {
    PROCESS_0("0"),
    PROCESS_1("1"),
    /** 已处理 */
    PROCESS_2("2");

    private final String code;

    ProcessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
