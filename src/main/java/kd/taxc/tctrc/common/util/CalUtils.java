package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tctrc.common.element.TimeDeviatedEnum;

/**
 * Splits a date range into calculation periods.
 */
public class CalUtils {

    /**
     * One map {"startdate", "enddate"} per period of calType that touches [start, end]: whole
     * months, quarters, half years or years (first day 00:00 to last day 00:00). An unknown
     * calType gives the range itself; a missing date gives an empty list.
     */
    public static List<Map<String, Date>> getCalDate(String calType, Date start, Date end) {
        List<Map<String, Date>> list = new ArrayList<>();
        if (start == null || end == null) {
            return list;
        }
        int months = getPeriodMonths(calType);
        if (months == 0) {
            list.add(dateMap(start, end));
            return list;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getFirstDateOfMonth(start));
        // Align to the first month of the period the start falls in, e.g. May gives April for a quarter.
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.MONTH, month - month % months);
        while (!calendar.getTime().after(end)) {
            Date periodStart = calendar.getTime();
            calendar.add(Calendar.MONTH, months);
            Date periodEnd = DateUtils.getLastDateOfMonth(DateUtils.addMonth(calendar.getTime(), -1));
            list.add(dateMap(periodStart, periodEnd));
        }
        return list;
    }

    /**
     * Months in one period of calType; 0 when the type is unknown.
     */
    public static int getPeriodMonths(String calType) {
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            return 1;
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            return 3;
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)) {
            return 6;
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)) {
            return 12;
        }
        return 0;
    }

    private static Map<String, Date> dateMap(Date start, Date end) {
        Map<String, Date> map = new HashMap<>(2);
        map.put("startdate", start);
        map.put("enddate", end);
        return map;
    }
}
