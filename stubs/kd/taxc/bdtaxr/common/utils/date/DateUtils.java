// Stand-in for the sibling module kd.taxc.bdtaxr: date formatting (utils.date package).
package kd.taxc.bdtaxr.common.utils.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * The Chinese date format, e.g. 2024年01月31日.
     */
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    private DateUtils() {
    }

    /**
     * The date in the given SimpleDateFormat pattern; an empty string for a null date.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
