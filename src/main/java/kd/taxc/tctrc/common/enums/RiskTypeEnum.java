package kd.taxc.tctrc.common.enums;

/**
 * Risk type (tctrc_risk_definition.risktype) and the definition form of each type.
 */
public enum RiskTypeEnum {
    /** 数值型 */
    NUMBER("1", "tctrc_risk_number"),
    /** 样本型 */
    SAMPLE("2", "tctrc_risk_sample"),
    /** 判定型 */
    VERIFY("3", "tctrc_risk_verify");

    private final String key;
    private final String formid;

    RiskTypeEnum(String key, String formid) {
        this.key = key;
        this.formid = formid;
    }

    public String getKey() {
        return key;
    }

    public String getFormid() {
        return formid;
    }

    /**
     * The type with that key. Like the result list, which opens the verify page for any type other
     * than "1" and "2", an unknown key gives VERIFY (never null).
     */
    public static RiskTypeEnum getEnumByKey(String key) {
        for (RiskTypeEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return VERIFY;
    }
}
