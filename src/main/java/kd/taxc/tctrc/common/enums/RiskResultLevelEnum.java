package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Built-in risk levels. The codes are the ids of the built-in tctrc_risk_level records; any other
 * level is a custom one.
 */
public enum RiskResultLevelEnum {
    /** 不构成风险 */
    NON_RISK("0", "不构成风险", "RiskResultLevelEnum_0", "nonrisk.png"),
    /** 高风险 */
    HIGH_RISK("1", "高风险", "RiskResultLevelEnum_1", "highrisk.png"),
    /** 中风险 */
    MIDDLE_RISK("2", "中风险", "RiskResultLevelEnum_2", "middlerisk.png"),
    /** 低风险 */
    LOW_RISK("3", "低风险", "RiskResultLevelEnum_3", "lowrisk.png"),
    /** 计算出错 */
    CALCULATE_ERROR("4", "计算出错", "RiskResultLevelEnum_4", "calerror.png"),
    /** 自定义风险等级: the caller shows the level record's own name. */
    CUSTOM_RISK("", "自定义风险", "RiskResultLevelEnum_5", "customrisk.png");

    private static final String IMAGE_PATH = "/kingdee/taxc/images/pc/riskresult/";

    private final String code;
    private final String text;
    private final String resourceKey;
    private final String image;

    RiskResultLevelEnum(String code, String text, String resourceKey, String image) {
        this.code = code;
        this.text = text;
        this.resourceKey = resourceKey;
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public LevelName getName() {
        return new LevelName(ResManager.loadKDString(text, resourceKey, "taxc-tctrc-common"));
    }

    public String getImageUrl() {
        return IMAGE_PATH + image;
    }

    /**
     * The built-in level with that code; an empty or unknown code gives CUSTOM_RISK (never null).
     */
    public static RiskResultLevelEnum getEnumByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return CUSTOM_RISK;
        }
        for (RiskResultLevelEnum value : values()) {
            if (value != CUSTOM_RISK && value.code.equals(code.trim())) {
                return value;
            }
        }
        return CUSTOM_RISK;
    }

    /**
     * The display name of a level.
     */
    public static class LevelName {

        private final String description;

        public LevelName(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
