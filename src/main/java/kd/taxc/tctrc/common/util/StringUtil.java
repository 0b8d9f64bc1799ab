package kd.taxc.tctrc.common.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True when the text is one or more decimal digits only (a record id); false for null, "", a
     * sign, a decimal point or a UUID.
     */
    public static boolean isNumeric(String value) {
        if (isEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
