// Stand-in for the sibling module kd.taxc.bdtaxr: date formatting (util.date package).
package kd.taxc.bdtaxr.common.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * The date in the given SimpleDateFormat pattern; null for a null date.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
