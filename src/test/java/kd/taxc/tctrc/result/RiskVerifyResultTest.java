/*
 * Checks the verify result page for result 500, with DATA overlaid by RECORDS. The page builds one
 * compare item and one index trace per record of the result, writes the condition texts from each
 * record's json_tag, and shows or hides a trace when an element is clicked. Element control keys
 * contain a generated id segment, so the test finds them with the shared key regex helper before
 * clicking. texts flattens any sent control tree into its label texts, which lets whole panels be
 * compared as one list.
 */
package kd.taxc.tctrc.result;

import static kd.taxc.tctrc.result.RiskNumberResultTest.key;
import static kd.taxc.tctrc.result.RiskResultPageTest.DATA;
import static kd.taxc.tctrc.result.RiskResultPageTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.taxc.tctrc.FormTestBase;

/** The verify result page (RiskVerifyResultPlugin). */
class RiskVerifyResultTest extends FormTestBase {
    /** Record 801: (Sales > Total) and Ratio < 1; record 802 (does not exist): Cost (no value) = 5. */
    private static final String RECORDS = "{'tctrc_element':[{'id':14,'number':'E004','name':'Cost','formula':'[]','bottom':true,'enable':'1'}],"
            + "'tctrc_risk_definition':[{'id':100,'risktype':'3'}],'tctrc_result_records':["
            + "{'id':801,'resultid':500,'title':'Sales check','exist':'1','json_tag':'[{\\'bracketLeft\\':\\'(\\',\\'element\\':{\\'id\\':\\'11\\'},"
            + "\\'condition\\':\\'>\\',\\'contrasType\\':\\'1\\',\\'contrastValue\\':{\\'element\\':{\\'id\\':\\'12\\'}},\\'bracketRight\\':\\')\\',"
            + "\\'operator\\':\\'&\\'},{\\'element\\':{\\'id\\':\\'13\\'},\\'condition\\':\\'<\\',\\'contrasType\\':\\'2\\',\\'contrastValue\\':{\\'input\\':\\'1\\'},"
            + "\\'operator\\':\\'|\\'}]'},"
            + "{'id':802,'resultid':500,'title':'Cost check','exist':'0','json_tag':'[{\\'element\\':{\\'id\\':\\'14\\'},\\'condition\\':\\'=\\',"
            + "\\'contrasType\\':\\'2\\',\\'contrastValue\\':{\\'input\\':\\'5\\'}}]'},"
            + "{'id':803,'resultid':501,'title':'Other result','json_tag':'[]'}]}";

    /** The texts of the labels in a sent control tree, in order. */
    private static List<String> texts(Object sent) {
        // Serialising with fastjson first lets a single regex reach labels nested at any depth.
        // The matches are collected in the order they appear in the output.
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"text\":\"([^\"]*)\"").matcher(JSON.toJSONString(sent));
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    @Test
    void verifyPageShowsCompareItemsAndTraces() {
        data(DATA);
        // RECORDS makes risk 100 a verify risk and adds element E004, which has no element result
        // and is used by record 802.
        data(RECORDS);
        FormView page = open("tctrc_risk_result_verify");
        Map<String, Object> standard = page.getCustomControlMetas().get(0);
        assertEquals("compareitemriskstandard", standard.get("id"));
        List<?> items = (List<?>) standard.get("items");
        // Items are keyed by record id and position, 801 first and then 802. Record 803 belongs to
        // result 501, so it has none.
        assertEquals(List.of("compareitem_801_1", "indextrace_801_1", "compareitem_802_2", "indextrace_802_2"),
                items.stream().map(i -> ((Map<?, ?>) i).get("key")).toList());
        // Each element shows its name and its January value in brackets, and E004 shows the
        // no-data text instead. exist 1 and 0 choose the two header sentences. The & operator
        // renders as 且, and the | after the last condition of 801 is not shown.
        assertEquals(List.of("Sales check", "存在以下情况时判定为风险：", "(", "Sales  （80）", ">", "Total  （100）", ")", "且",
                "Ratio  （0.8）", "<", "1", "Cost check", "不存在以下情况时判定为风险：", "Cost  （无数据）", "=", "5"), texts(items));

        // clicking Ratio shows its trace: Ratio (0.8) = Sales (80) / Total (100)
        String ratio = key(items, "compareitemelement_801_13_[0-9a-f-]+_1");
        // Clicking the Ratio element marks it with the highlight colour and makes the trace of
        // record 801 visible (vi 1).
        Host.click(page, ratio);
        assertEquals("#5582F3", page.getControlMetadata(ratio).get("fc"));
        Map<String, Object> trace = page.getControlMetadata("indextrace_801_1");
        assertEquals(1, trace.get("vi"));
        // The trace lists Ratio with 0.8, then its formula F expanded into Sales 80 / Total 100.
        // Each name is padded with non-breaking spaces before the arrow.
        assertEquals(List.of("比对项追溯", "Ratio&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; >", "0.8", "=", "Sales&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; >",
                "80", "/", "Total&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; >", "100"), texts(trace));
        // E001 is a bottom element, so it opens the bottom info form with its number, value and
        // org. The derived Ratio opens the other element info form.
        Host.click(page, key(trace, "indextrace_elementname_11_[0-9a-f-]+"));
        Map<String, Object> info = page.getShownForm("tdm_ele_bottom_info").getFormShowParameter().getCustomParams();
        assertEquals(List.of("E001", "80", 1L), List.of(info.get("number"), info.get("eleval"), info.get("orgid")));
        Host.click(page, key(trace, "indextrace_elementname_13_[0-9a-f-]+"));
        assertEquals("0.8", page.getShownForm("tdm_element_info").getFormShowParameter().getCustomParam("eleval"));

        // a second click hides it again
        Host.click(page, ratio);
        // The second click sets vi back to 0 and removes the cached selected element key.
        assertEquals(0, page.getControlMetadata("indextrace_801_1").get("vi"));
        assertNull(page.getPageCacheValues().get("curselectelementkey"));
    }
}
