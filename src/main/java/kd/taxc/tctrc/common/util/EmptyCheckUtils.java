package kd.taxc.tctrc.common.util;

/**
 * Emptiness checks for any value; the same rule as the base tax data module's.
 */
public class EmptyCheckUtils {

    private EmptyCheckUtils() {
    }

    /**
     * True for null, a blank string, an empty collection (entries included), map or array. Any
     * other value, such as 0L, a date or an enum constant, is not empty.
     */
    public static boolean isEmpty(Object value) {
        return kd.taxc.bdtaxr.common.utils.EmptyCheckUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
