package kd.taxc.tctrc.common.enums;

/**
 * Yes/no flags stored as "1"/"0" (risk enable, result record exist, higher-than-benchmark flag).
 */
public enum BooleanEnum {
    YES("1"),
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
