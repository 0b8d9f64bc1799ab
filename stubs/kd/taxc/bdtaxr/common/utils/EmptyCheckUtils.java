// Stand-in for the sibling module kd.taxc.bdtaxr: emptiness checks.
package kd.taxc.bdtaxr.common.utils;

import java.util.Collection;
import java.util.Map;

public class EmptyCheckUtils {

    private EmptyCheckUtils() {
    }

    /**
     * True for null, a blank string, an empty collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
