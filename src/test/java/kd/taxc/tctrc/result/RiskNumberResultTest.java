/*
 * Tests the number result page using the shared DATA and open helper from RiskResultPageTest. The
 * second test then changes risk definition 100 and run result 500 to cover the ratio display, the
 * changed-definition notice and the no-value tip. key finds generated control keys in serialized
 * JSON by pattern, so the tests can click trace nodes without knowing their random suffixes. rows
 * flattens the entryrisk grid into strings for compact assertions.
 */
package kd.taxc.tctrc.result;

import static kd.taxc.tctrc.result.RiskResultPageTest.DATA;
import static kd.taxc.tctrc.result.RiskResultPageTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.taxc.tctrc.FormTestBase;

/** The number result page (RiskNumberResultPlugin). */
class RiskNumberResultTest extends FormTestBase {
    /**
     * Tip expected when a run's period yields no usable element values, including the case of a
     * zero divisor.
     */
    private static final String NO_VALUE_TIP = "当前计算周期没有符合条件的数据。";

    /** The first control key in the JSON of what was sent that matches the pattern. */
    static String key(Object sent, String regex) {
        // The object is serialized with fastjson and searched as text, so the pattern must match
        // the key exactly as written in the JSON.
        Matcher m = Pattern.compile(regex).matcher(JSON.toJSONString(sent));
        // A missing key fails here, with the pattern as the message, rather than later in group().
        assertTrue(m.find(), regex);
        return m.group();
    }

    static List<String> rows(FormView page, String... fields) {
        // Each entryrisk row becomes its chosen fields joined by single spaces, for example "High
        // -∞ 0.8500"; String.valueOf turns a null field into "null".
        return page.getModel().getDataEntity().getDynamicObjectCollection("entryrisk").stream()
                .map(r -> String.join(" ", java.util.Arrays.stream(fields).map(f -> String.valueOf(r.get(f))).toList())).toList();
    }

    @Test
    void numberPageShowsBenchmarkLevelsAndTrace() {
        data(DATA);
        FormView page = open("tctrc_risk_result_number");
        // In number display, benchmark 0.9 and result 0.8 are shown with four decimals.
        assertEquals(List.of("0.9000", "0.8000"), List.of(String.valueOf(page.getModel().getValue("bmvalue")),
                String.valueOf(page.getModel().getValue("resultvalue"))));
        assertEquals(false, page.getVisible("percentright"));
        // The two levels meet at 0.8500: the High row runs from -∞ to it, and the None row from it
        // to +∞.
        assertEquals(List.of("High -∞ 0.8500", "None 0.8500 +∞"), rows(page, "grade", "range", "rangemax"));
        // There is one style call per grade row, and its args hold the row index followed by the
        // style text.
        List<ClientViewProxy.Action> styles = page.getClientProxy().getControlMethods();
        assertEquals(2, styles.size());
        assertEquals(0, styles.get(0).args.get(0));
        assertTrue(String.valueOf(styles.get(0).args.get(1)).contains("rgba(255,125,120"), "row 0 in the high colour");
        assertTrue(String.valueOf(styles.get(1).args.get(1)).contains("rgba(198,207,226"), "row 1 grey");

        // metrics trace: Ratio (the risk's element, its result 0.8) = Sales (80) / Total (100)
        List<Map<String, Object>> metas = page.getCustomControlMetas();
        assertEquals("metricstrace", metas.get(0).get("id"));
        String text = JSON.toJSONString(metas);
        for (String shown : List.of("\"Ratio\"", "\"0.8\"", "\"Sales\"", "\"80\"", "\"Total\"", "\"100\"", "\"/\"")) {
            assertTrue(text.contains(shown), shown);
        }
        // The element node key carries type 13, result id 500 and a generated suffix. Clicking it
        // expands the trace, which sets vi to 1.
        String ratio = key(metas, "indextrace_elementname_13_500_[0-9a-f-]+");
        Host.click(page, ratio);
        Map<String, Object> trace = page.getControlMetadata("indextrace_13_500");
        assertEquals(1, trace.get("vi"));
        Host.click(page, key(trace, "indextrace_13_[0-9a-f-]{36}"));
        // A type 13 node opens tdm_element_info and a type 11 node opens tdm_ele_bottom_info. Each
        // receives the element number, its value, the org and the calc type.
        assertEquals(Map.of("number", "E003", "eleval", "0.8", "orgid", 1L, "caltype", "1"), pick(page, "tdm_element_info"));
        Host.click(page, key(trace, "indextrace_11_[0-9a-f-]{36}"));
        assertEquals(Map.of("number", "E001", "eleval", "80", "orgid", 1L, "caltype", "1"), pick(page, "tdm_ele_bottom_info"));
        Host.click(page, ratio);
        // A second click on the same node collapses it, setting vi back to 0.
        assertEquals(0, page.getControlMetadata("indextrace_13_500").get("vi"));

        Host.itemClick(page, "refresh");
        FormView again = page.getShownForm("tctrc_risk_result_number");
        // Refresh reopens the page in place, reusing its page id.
        assertEquals(page.getPageId(), again.getFormShowParameter().getPageId());
        assertEquals("0.8000", String.valueOf(again.getModel().getValue("resultvalue")));
    }

    private static Map<String, Object> pick(FormView page, String formId) {
        Map<String, Object> p = page.getShownForm(formId).getFormShowParameter().getCustomParams();
        return Map.of("number", p.get("number"), "eleval", p.get("eleval"), "orgid", p.get("orgid"), "caltype", p.get("caltype"));
    }

    @Test
    void ratioDisplayAndTips() {
        data(DATA);
        // resultshow '2' switches to ratio display, and the changed modifytime is what raises the
        // notification checked below.
        data("{'tctrc_risk_definition':[{'id':100,'resultshow':'2','modifytime':'2024-03-01 00:00:00'}]}");
        FormView page = open("tctrc_risk_result_number");
        // Ratio mode shows values multiplied by 100 with two decimals, so 0.9 becomes 90.00 and
        // 0.8 becomes 80.00.
        assertEquals(List.of("90.00", "80.00"), List.of(String.valueOf(page.getModel().getValue("bmvalue")),
                String.valueOf(page.getModel().getValue("resultvalue"))));
        assertEquals(true, page.getVisible("percentright"));
        // Range bounds get the same scaling plus a percent sign: 0.85 becomes 85.00%.
        assertEquals(List.of("-∞ 85.00%", "85.00% +∞"), rows(page, "range", "rangemax"));
        assertEquals(List.of("风险定义有改变，建议重新计算这条风险结果。"), page.getNotificationTexts());

        // February has no element values; in March the divisor is 0
        data("{'tctrc_risk_run_result':[{'id':500,'startdate':'2024-02-01','enddate':'2024-02-29','runtime':'2024-03-02 00:00:00'}]}");
        assertEquals(List.of(NO_VALUE_TIP), open("tctrc_risk_result_number").getNotificationTexts());
        data("{'tctrc_risk_run_result':[{'id':500,'startdate':'2024-03-01','enddate':'2024-03-31','runtime':'2024-04-02 00:00:00'}],"
                + "'tctrc_element_result':[{'id':31,'elementdef':11,'org':1,'startdate':'2024-03-01','enddate':'2024-03-31','value':'5'},"
                + "{'id':32,'elementdef':12,'org':1,'startdate':'2024-03-01','enddate':'2024-03-31','value':'0'}]}");
        // The March period does match both element results, yet the zero value makes the page show
        // the same tip.
        assertEquals(List.of(NO_VALUE_TIP), open("tctrc_risk_result_number").getNotificationTexts());
    }
}
