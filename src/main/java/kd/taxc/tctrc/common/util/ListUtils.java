package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * Splits a comma-joined text into its items, keeping empty items ("a,,b" gives "a", "", "b";
     * "a," gives "a", ""). Null or "" gives an empty list.
     */
    public static List<String> stringToList(String value) {
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(",", -1)));
    }
}
