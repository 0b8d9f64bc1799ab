package kd.taxc.tctrc.common.element;

import kd.bos.dataentity.resource.ResManager;

/**
 * Calculation cycle of a risk (caltype): its code, the number of deviation choices offered (0 up
 * to count - 1, so that the same period of last year can be chosen) and the number of periods in a
 * year.
 */
public enum TimeDeviatedEnum {
    /** 月度 */
    TIME_DEVIATION_MONTH("1", "月度", "TimeDeviatedEnum_0", 13, 12),
    /** 季度 */
    TIME_DEVIATION_SEASON("2", "季度", "TimeDeviatedEnum_1", 5, 4),
    /** 半年度 */
    TIME_DEVIATION_HALF_YEAR("3", "半年度", "TimeDeviatedEnum_2", 3, 2),
    /** 年度 */
    TIME_DEVIATION_YEAR("4", "年度", "TimeDeviatedEnum_3", 2, 1);

    private final String deviatedType;
    private final String msg;
    private final String resourceKey;
    private final Integer comboValCount;
    private final int periodsPerYear;

    TimeDeviatedEnum(String deviatedType, String msg, String resourceKey, Integer comboValCount, int periodsPerYear) {
        this.deviatedType = deviatedType;
        this.msg = msg;
        this.resourceKey = resourceKey;
        this.comboValCount = comboValCount;
        this.periodsPerYear = periodsPerYear;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    public Integer getComboValCount() {
        return comboValCount;
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, resourceKey, "taxc-tctrc-common");
    }

    /**
     * The cycle with that code; null for an unknown code.
     */
    public static TimeDeviatedEnum getEnumByDeviatedType(String deviatedType) {
        for (TimeDeviatedEnum value : values()) {
            if (value.deviatedType.equals(deviatedType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The display name of the cycle with that code; an empty string for an unknown code.
     */
    public static String getMsgByDeviatedType(String deviatedType) {
        TimeDeviatedEnum value = getEnumByDeviatedType(deviatedType);
        return value == null ? "" : value.getMsg();
    }

    /**
     * True when going back deviatedCount periods of that cycle lands on the same period of last
     * year (month 12, season 4, half year 2, year 1).
     */
    public static boolean checkIsYearOnYear(String calType, int deviatedCount) {
        TimeDeviatedEnum value = getEnumByDeviatedType(calType);
        return value != null && value.periodsPerYear == deviatedCount;
    }
}
