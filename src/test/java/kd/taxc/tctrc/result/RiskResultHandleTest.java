/*
 * Tests entering handle guidance for a run result and listing handle records. riskData sets up
 * number risk 100 with benchmark 0.5 and results 0.8 and 0.3, one on each side of it, plus sample
 * risk 200. Each definition has four guidance entry sets, and the handle form fills handleoption
 * from the set that matches the result's side and the chosen result code. Guidance opens either
 * from the run result list's donothingguide operation or from a sample result page's handle
 * operation. A successful save writes a handle record, marks the result done, refreshes the opener
 * and closes the form.
 */
package kd.taxc.tctrc.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;
import kd.taxc.tctrc.formplugin.run.RiskRunResultListPlugin;

/** Entering handle guidance (RiskResultHandleEditPlugin) and the handle records list (RiskResultHandleListPlugin). */
class RiskResultHandleTest extends FormTestBase {

    @BeforeEach
    void riskData() {
        // useropenid is the value the contact action sends, so each user has a distinct one.
        data("{'bos_org': [{'id': 1, 'name': 'Org A'}], 'tctrc_risk_level': [{'id': 1, 'name': 'High'}],"
                + "'bos_user': [{'id': 1, 'name': 'Ann', 'useropenid': 'open-ann'}, {'id': 2, 'name': 'Bob', 'useropenid': 'open-bob'}],"
                + "'tctrc_risk_definition': [{'id': 100, 'number': 'RN', 'name': 'Number risk', 'risktype': '1', 'bmvalue': 0.5,"
                + "  'resultshow': '1', 'highnormalentry': [{'highnormalguide': 'Check A'}, {'highnormalguide': 'Check B'}],"
                + "  'highriskentry': [{'highriskguide': 'Fix A'}], 'lownormalentry': [{'lownormalguide': 'Low ok'}],"
                + "  'lowriskentry': [{'lowriskguide': 'Low fix'}]},"
                + " {'id': 200, 'number': 'RS', 'name': 'Sample risk', 'risktype': '2', 'highnormalentry': [{'highnormalguide': 'S ok'}],"
                + "  'highriskentry': [{'highriskguide': 'S fix'}], 'lownormalentry': [{'lownormalguide': 'S low'}],"
                + "  'lowriskentry': [{'lowriskguide': 'S low fix'}]}],"
                + "'tctrc_risk_run_result': [{'id': 500, 'risk': 100, 'runorg': 1, 'rlevel': 1, 'status': '0', 'result': '0.8'},"
                + "  {'id': 501, 'risk': 100, 'runorg': 1, 'rlevel': 1, 'status': '0', 'result': '0.3'},"
                + "  {'id': 502, 'risk': 200, 'runorg': 1, 'rlevel': 1, 'status': '0', 'json': '[]'}]}");
    }

    /**
     * Returns the list rather than the handle form, so callers can reach both the shown form and
     * the list's own operations.
     */
    private static FormView guideFromList(long resultId) {
        FormView list = Host.openWithPlugins("tctrc_risk_run_result_list", params(), RiskRunResultListPlugin.class);
        Host.selectRows(list, resultId);
        Host.operate(list, "donothingguide");
        return list;
    }

    private static Object option(FormView handle) {
        return handle.getModel().getValue("handleoption");
    }

    @Test
    void enterGuidanceFromTheListAndSave() {
        FormView list = guideFromList(500L);
        FormView handle = list.getShownForm("tctrc_risk_result_handle");
        assertNotNull(handle);
        // Result '2' picks the side's normal guidance and '3' its risk guidance; entries are
        // numbered and joined with CRLF.
        assertEquals("2", handle.getModel().getValue("result"));
        // 0.8 is above the benchmark 0.5, so the higher pair is used.
        assertEquals("1.Check A\r\n2.Check B", option(handle));
        Host.setValue(handle, "result", "3");
        assertEquals("1.Fix A", option(handle));

        // Clicking a face opens the evaluation frame with a star value: normal gives '1' and happy
        // gives '0'.
        Host.click(handle, "normal");
        Map<String, Object> frame = handle.getShownForm("tctrc_evaluation_frame").getFormShowParameter().getCustomParams();
        assertEquals("1", frame.get("stars"));
        // The risk id is passed as a one-element list under number, while orgid is passed as a
        // string.
        assertEquals(List.of(100L), frame.get("number"));
        assertEquals("1", frame.get("orgid"));
        assertEquals("Number risk", frame.get("riskname"));
        Host.click(handle, "happy");
        assertEquals("0", handle.getShownForm("tctrc_evaluation_frame").getFormShowParameter().getCustomParams().get("stars"));
        // The clicked face switches to its selected image.
        assertTrue(String.valueOf(handle.getControlMetadata("happy")).contains("happy_selected.png"));

        Host.click(handle, "history");
        assertEquals(500L, handle.getShownForm("tctrc_handle_history").getFormShowParameter().getCustomParams().get("resultid"));

        // a failed save (the opinion left empty) leaves the result pending and the form open
        Host.setValue(handle, "handleoption", "");
        // The save fails, so the result keeps status '0' and the form stays open.
        assertFalse(Host.operate(handle, "save").isSuccess());
        assertEquals("0", Store.find("tctrc_risk_run_result", 500L).getString("status"));
        assertFalse(handle.isClosed());
        Host.setValue(handle, "handleoption", "1.Fix A");
        Host.operate(handle, "save");
        List<DynamicObject> records = Store.rows("tctrc_risk_result_handle");
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(1L, record.getLong("handler.id"));
        assertEquals("rgcl", record.getString("handletype"));
        // The record copies the result's value 0.8 as riskresult and keeps the chosen code '3'.
        assertEquals("0.8", record.getString("riskresult"));
        assertEquals("3", record.getString("result"));
        assertEquals(500L, record.getLong("resultid"));
        assertNotNull(record.getDate("time"));
        // The result is marked with status '1', linked to the record through handleid, and given
        // the record's time as its modifydate.
        DynamicObject result = Store.find("tctrc_risk_run_result", 500L);
        assertEquals("1", result.getString("status"));
        assertEquals("3", result.getString("dealresult"));
        assertEquals(record.getLong("id"), result.getLong("handleid"));
        assertEquals(1L, result.getLong("modifier.id"));
        assertEquals(record.getDate("time"), result.getDate("modifydate"));
        // The list that opened the form is refreshed and the form is closed.
        assertTrue(list.getOperations().contains("refresh"), list.getOperations().toString());
        assertTrue(handle.isClosed());

        // a done result is refused a second guidance
        Host.operate(list, "donothingguide");
        // Row 500 is still selected, and its new status '1' makes the operation refuse.
        assertEquals("“已处理”状态的风险结果不能再录入处理指引。", list.getNotificationTexts().get(list.getNotificationTexts().size() - 1));
    }

    @Test
    void guidanceFollowsTheBenchmarkSideAndRiskType() {
        // below the benchmark: the lower pair
        FormView low = guideFromList(501L).getShownForm("tctrc_risk_result_handle");
        // 0.3 is below the benchmark 0.5, so the lower pair is used.
        assertEquals("1.Low ok", option(low));
        Host.setValue(low, "result", "3");
        assertEquals("1.Low fix", option(low));
        // a sample risk (from its result page) always takes the higher pair; save refreshes that page
        FormView page = Host.open("tctrc_risk_result_sample", params("resultid", 502L));
        Host.operate(page, "handle");
        FormView sample = page.getShownForm("tctrc_risk_result_handle");
        assertEquals("1.S ok", option(sample));
        Host.setValue(sample, "result", "3");
        assertEquals("1.S fix", option(sample));
        Host.operate(sample, "save");
        // For a sample risk the result's json '[]' is stored as riskresult.
        assertEquals("[]", Store.find("tctrc_risk_result_handle", Store.rows("tctrc_risk_result_handle").get(0).getLong("id"))
                .getString("riskresult"));
        assertTrue(page.getOperations().contains("refresh"));
        // After the save the refreshed page offers undo.
        assertEquals(Boolean.TRUE, page.getVisible("undo"));
    }

    @Test
    void handleRecordsListShowsThatResultAndContactsTheHandler() {
        // Records 700 and 702 belong to result 500, and 701 belongs to result 501.
        data("{'tctrc_risk_result_handle': [{'id': 700, 'resultid': 500, 'handler': 2, 'result': '2'},"
                + " {'id': 701, 'resultid': 501, 'handler': 1, 'result': '3'}, {'id': 702, 'resultid': 500, 'handler': 1, 'result': '4'}]}");
        FormView records = Host.open("tctrc_handle_result_list", params("resultid", 500L));
        assertEquals(List.of(700L, 702L), records.getList().getRowIds());
        Host.selectRows(records, 700L);
        // Contact on record 700 sends a chatToYZJ_PC client action carrying handler Bob's open id.
        Host.operate(records, "contact");
        assertEquals("chatToYZJ_PC", records.getClientProxy().getActions().get(0).name);
        assertEquals(List.of(Map.of("oid", "open-bob")), records.getClientProxy().getActions().get(0).args);

        FormView history = Host.open("tctrc_handle_history", params());
        // Opened without resultid, the history list shows all three records.
        assertEquals(List.of(700L, 701L, 702L), history.getList().getRowIds());
    }
}
