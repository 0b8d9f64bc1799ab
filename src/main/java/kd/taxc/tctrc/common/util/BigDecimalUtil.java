package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Null-safe BigDecimal helpers: any value that is not a number counts as zero.
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * The number held by the object (String, BigDecimal, Integer, Double, ...); ZERO for null, empty,
     * "null" or non-numeric input. Never throws.
     */
    public static BigDecimal toBigDecimal(Object value) {
        return kd.taxc.bdtaxr.common.utils.BigDecimalUtil.toBigDecimal(value);
    }

    /**
     * The value rounded half-up to the scale.
     */
    public static BigDecimal setScale(Object value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * a times b, rounded half-up to the scale.
     */
    public static BigDecimal multiplyObject(Object a, BigDecimal b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * a divided by b, rounded half-up to the scale; ZERO at that scale when b is zero.
     */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
