package kd.taxc.tctrc.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Dates format as "yyyy-MM-dd" and months as "yyyy-MM"; the first and last day of a
 * month are midnight (date-only) values. Null dates give null.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM = "yyyy-MM";

    /**
     * Accepted by stringToDate, tried in this order; the whole text must match one of them.
     */
    private static final String[] PARSE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"
    };

    /**
     * The form of Date.toString(), e.g. "Wed Jan 31 00:00:00 CST 2024".
     */
    private static final String DATE_TO_STRING_PATTERN = "EEE MMM dd HH:mm:ss zzz yyyy";

    private DateUtils() {
    }

    /**
     * Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss[.SSS]", "yyyy-MM", "yyyy/MM/dd", "yyyyMMdd" or the
     * Date.toString() form. Null, blank or unparsable text gives null.
     */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date date = parse(value, new SimpleDateFormat(pattern));
            if (date != null) {
                return date;
            }
        }
        return parse(value, new SimpleDateFormat(DATE_TO_STRING_PATTERN, Locale.US));
    }

    private static Date parse(String value, SimpleDateFormat format) {
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() != value.length()) {
            return null;
        }
        return date;
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.format(date, pattern);
    }

    /**
     * "yyyy-MM".
     */
    public static String formatMonth(Date date) {
        return format(date, YYYY_MM);
    }

    /**
     * The date moved by n months (negative goes back); the day is kept, or the month's last day
     * when the target month is shorter.
     */
    public static Date addMonth(Date date, int n) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, n);
        return calendar.getTime();
    }

    /**
     * The first day of the date's month, at midnight.
     */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = midnight(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The last day of the date's month, at midnight.
     */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = midnight(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * The last day of the date's month in the given pattern.
     */
    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    /**
     * January 1 of the date's year, at midnight.
     */
    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = midnight(date);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The end of the date's day, 23:59:59.999.
     */
    public static Date getLastDateOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = midnight(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    private static Calendar midnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
