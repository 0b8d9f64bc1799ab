package kd.taxc.tctrc.common.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * Writes the period text of a risk result.
 */
public class RiskService {

    /**
     * Sets "datestring" on the result from the period's start date, labelled as the result pages
     * label periods: "2023-06", "2023-Q2", "2023上半年", "2023年". An unknown calType gives
     * "start~end" as yyyy-MM-dd. Called once per period; the last period's text stays.
     */
    public static void setDateStrByCalType(String calType, Map<String, Date> dateMap, DynamicObject riskResult) {
        Date start = dateMap.get("startdate");
        if (start == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        String dateString;
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            dateString = DateUtils.formatMonth(start);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            dateString = year + "-Q" + ((month - 1) / 3 + 1);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)) {
            String half = month >= 7 ? ResManager.loadKDString("下半", "RiskService_0", "taxc-tctrc-common")
                    : ResManager.loadKDString("上半", "RiskService_1", "taxc-tctrc-common");
            dateString = String.format(ResManager.loadKDString("%s年", "RiskService_2", "taxc-tctrc-common"), year + half);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)) {
            dateString = String.format(ResManager.loadKDString("%s年", "RiskService_2", "taxc-tctrc-common"), String.valueOf(year));
        } else {
            Date end = dateMap.get("enddate");
            dateString = DateUtils.format(start) + (end == null ? "" : "~" + DateUtils.format(end));
        }
        riskResult.set("datestring", dateString);
    }
}
