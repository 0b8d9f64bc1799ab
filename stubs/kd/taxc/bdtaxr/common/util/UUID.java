// Stand-in for the sibling module kd.taxc.bdtaxr: unique key strings.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    private UUID() {
    }

    /**
     * A new random key of 32 hexadecimal characters (no "-" and no "_", so it is safe inside
     * control keys that callers split on "_").
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
