/*
 * Tests the risk calculation that recalculation and the number result page rely on: deviation
 * bands and their borders, the calculation-error outcome, and the periods each calculation type
 * yields. The band checks reload definition 100 and the element values, then call
 * RiskCalSerivce.calRisk directly, so each assertion sees only the rows loaded just before it. The
 * border case is checked once more through the number result page, and the first two tests start
 * from DATA.
 */
package kd.taxc.tctrc.common;

import static kd.taxc.tctrc.result.RiskResultPageTest.DATA;
import static kd.taxc.tctrc.result.RiskResultPageTest.open;
import static kd.taxc.tctrc.result.RiskResultPageTest.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.taxc.tctrc.FormTestBase;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;

/** Rules of the calculation (RiskCalSerivce, CalUtils, RiskService) that recalculation and the number result page rest on. */
class RiskCalculationTest extends FormTestBase {

    /** A deviation row around benchmark 0.9. */
    private static String row(int id, String offset, String range, String max, String minBorder, String maxBorder, int level) {
        // Every row uses item '0' and benchmark 0.9. The ranges written in
        // deviationBandsAndBorders pair offset '1' with an absolute offset and '2' with a
        // percentage, and a border of '2' with an included bound and '1' with an excluded one.
        return String.format("{'id':%d,'itemid':'0','bmvalue1':'0.9','offset':'%s','benchmarking1':'1','range':'%s','rangemax':'%s',"
                + "'minborder':'%s','maxborder':'%s','rlevel':%d}", id, offset, range, max, minBorder, maxBorder, level);
    }

    /**
     * Each call reloads definition 100, and the later assertions rely on it then holding only the
     * rows given here.
     */
    private static void bands(String... rows) {
        data("{'tctrc_risk_definition':[{'id':100,'entryentity':[" + String.join(",", rows) + "]}]}");
    }

    /** The level the calculation gives for E001 / E002 in January. */
    private static String level(String e001, String e002) {
        // Reloads element results 21 and 22 before each calculation; read as a ratio, 85 and 100
        // give 0.85, which is an offset of -0.05 from 0.9.
        data("{'tctrc_element_result':[{'id':21,'value':'" + e001 + "'},{'id':22,'value':'" + e002 + "'}]}");
        return RiskCalSerivce.calRisk("500", ElementSqlService.queryAllEnableEleInfoMap(), "1", "1", "R001", null,
                "2024-01-01", "2024-01-31").get("risklevel");
    }

    @Test
    void deviationBandsAndBorders() {
        data(DATA);
        // absolute offset: (-inf, -0.05) high, [-0.05, 0.05] none, (0.05, +inf) medium
        String high = row(1, "1", "-∞", "-0.05", "1", "1", 1);
        String none = row(2, "1", "-0.05", "0.05", "2", "2", 0);
        String medium = row(3, "1", "0.05", "+∞", "1", "1", 2);
        bands(high, none, medium);
        // 50/100 is 0.4 below 0.9, so it is high ('1'). 85/100 lies on the included -0.05 border
        // and 95/100 on +0.05, so both fall in none. 96/100 is 0.06 above, so it is medium ('2').
        assertEquals(List.of("1", "0", "0", "2"), List.of(level("50", "100"), level("85", "100"), level("95", "100"), level("96", "100")));
        // offset in percent: (-inf, -10%] high, (-10%, +inf) none
        bands(row(4, "2", "-∞", "-10", "1", "2", 1), row(5, "2", "-10", "+∞", "1", "1", 0));
        // In percent, 81/100 is exactly 10% below 0.9 and falls in the high row, whose upper
        // border is included; 82/100 is about 8.9% below and falls in none.
        assertEquals(List.of("1", "0"), List.of(level("81", "100"), level("82", "100")));
        // a row for the org replaces the default rows; a row for another org does not
        String org1 = row(6, "1", "-∞", "+∞", "2", "2", 2).replace("'itemid':'0'", "'itemid':'7','orgs1':'1'");
        bands(high, none, medium, org1);
        assertEquals("2", level("85", "100"));
        bands(high, none, medium, org1.replace("'orgs1':'1'", "'orgs1':'2'"));
        assertEquals("0", level("85", "100"));

        // the number page highlights the same row for a result on a border (0.85: the none row)
        bands(high, none, medium);
        data("{'tctrc_risk_run_result':[{'id':500,'result':'0.85'}]}");
        FormView page = open("tctrc_risk_result_number");
        List<Integer> highlighted = new ArrayList<>();
        // Control method calls whose second argument lacks that text count as highlights, and
        // their first argument is the band row index; for 0.85 only index 1, the none row, may be
        // marked.
        page.getClientProxy().getControlMethods().stream().filter(a -> !String.valueOf(a.args.get(1)).contains("198,207,226"))
                .forEach(a -> highlighted.add((Integer) a.args.get(0)));
        assertEquals(List.of(1), highlighted);
    }

    @Test
    void zeroDivisorOrNoValuesGiveACalculationError() {
        data(DATA);
        data("{'tctrc_element_result':[{'id':22,'value':'0'}]}");
        FormView page = open("tctrc_risk_result_number");
        // Element 22 holds 0, so the recalculation stores no result, level id 4, score 0 and an
        // empty description, with the zero-divisor flag set.
        Host.operate(page, "recal");
        DynamicObject r = result();
        assertEquals(List.of("null", "4", "0", "", "true", "false"), List.of(r.getString("result"), r.getString("rlevel.id"),
                r.getString("riskscore"), r.getString("riskdesc"), r.getString("isdenominatorzero"), r.getString("isemptyfield")));
        assertEquals("计算出错", page.getShownForm("tctrc_risk_result_number").getModel().getValue("risklevel"));

        // An empty value and a 'null' value set the empty-field flag instead of the zero-divisor
        // flag, with the same level 4.
        data("{'tctrc_element_result':[{'id':21,'value':''},{'id':22,'value':'null'}]}");
        Host.operate(open("tctrc_risk_result_number"), "recal");
        r = result();
        assertEquals(List.of("null", "4", "false", "true"), List.of(r.getString("result"), r.getString("rlevel.id"),
                r.getString("isdenominatorzero"), r.getString("isemptyfield")));
        // one element without a value counts as 0
        data("{'tctrc_element_result':[{'id':21,'value':'90'}]}");
        // Element 22 still holds 'null' from the load above, so 90 over a value counted as 0
        // reports the zero divisor, under the camel-case key of the returned map.
        Map<String, String> calc = RiskCalSerivce.calRisk("500", ElementSqlService.queryAllEnableEleInfoMap(), "1", "1", "R001",
                null, "2024-01-01", "2024-01-31");
        assertEquals(List.of("4", "true"), List.of(calc.get("risklevel"), calc.get("isDenominatorZero")));
    }

    @Test
    void periodsByCalculationType() {
        // Type '1' splits by month: 31 January to 1 February yields all of January and all of
        // February, including the leap-year end.
        assertPeriods("1", "2024-01-31", "2024-02-01", "2024-02", "2024-01-01~2024-01-31", "2024-02-01~2024-02-29");
        assertPeriods("2", "2024-05-15", "2024-09-30", "2024-Q3", "2024-04-01~2024-06-30", "2024-07-01~2024-09-30");
        assertPeriods("3", "2024-01-01", "2024-06-30", "2024上半年", "2024-01-01~2024-06-30");
        assertPeriods("3", "2024-03-01", "2024-08-31", "2024下半年", "2024-01-01~2024-06-30", "2024-07-01~2024-12-31");
        // Type '4' widens both ends to whole years, so a two-month span across the new year gives
        // 2023 and 2024.
        assertPeriods("4", "2023-12-01", "2024-01-31", "2024年", "2023-01-01~2023-12-31", "2024-01-01~2024-12-31");
    }

    private static void assertPeriods(String calType, String start, String end, String label, String... periods) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Date>> dates = CalUtils.getCalDate(calType, DateUtils.stringToDate(start), DateUtils.stringToDate(end));
        DynamicObject runResult = new DynamicObject(EntityMetadataCache.getDataEntityType("tctrc_risk_run_result"));
        List<String> shown = new ArrayList<>();
        for (Map<String, Date> period : dates) {
            shown.add(day.format(period.get("startdate")) + "~" + day.format(period.get("enddate")));
            // The label is rewritten for each period, so the asserted datestring belongs to the
            // last period.
            RiskService.setDateStrByCalType(calType, period, runResult);
        }
        assertEquals(List.of(periods), shown, calType);
        assertEquals(label, runResult.getString("datestring"));
        assertTrue(dates.stream().allMatch(p -> !p.get("enddate").before(p.get("startdate"))));
    }
}
