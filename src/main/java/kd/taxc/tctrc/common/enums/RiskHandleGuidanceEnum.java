package kd.taxc.tctrc.common.enums;

/**
 * Handling guidance kept on a risk definition: for a result above or below the benchmark, and a
 * handle result of normal or risk, the entry collection holding the guidance rows and the text
 * field of those rows.
 */
public enum RiskHandleGuidanceEnum {
    HIGHER_NORMAL("highnormalentry", "highnormalguide"),
    HIGHER_RISK("highriskentry", "highriskguide"),
    LOWER_NORMAL("lownormalentry", "lownormalguide"),
    LOWER_RISK("lowriskentry", "lowriskguide");

    private final String documentKey;
    private final String guidanceContentKey;

    RiskHandleGuidanceEnum(String documentKey, String guidanceContentKey) {
        this.documentKey = documentKey;
        this.guidanceContentKey = guidanceContentKey;
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public String getGuidanceContentKey() {
        return guidanceContentKey;
    }
}
