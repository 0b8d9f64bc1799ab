/*
 * Opens the risk run result list with RiskRunResultListPlugin attached and checks several things.
 * These are the filter defaults taken from the open params, the row filtering, the shown texts of
 * the label, cycle and result columns, the hyperlink to each risk type's result page, and the row
 * operations for guidance, cancelling, handling, history and transmission. riskData seeds results
 * 11 to 14 across three risk types, two orgs and two years, and each test opens the list with its
 * own params. Row operations act on the rows chosen with selectRows and answer through
 * notifications, confirms or shown forms. The tests count these to prove that a refused operation
 * opened nothing.
 */
package kd.taxc.tctrc.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;
import kd.taxc.tctrc.formplugin.run.RiskRunResultListPlugin;

/** The risk run result list, opened behind its licence gate. */
class RiskRunResultListTest extends FormTestBase {

    private static final String LIST = "tctrc_risk_run_result_list";

    /** Risk 100: number, benchmark 15%, monthly day 5, labels 501/502, tax type 7; risk 200: sample, quarterly; risk 300: verify. */
    private static void riskData() {
        // User 1 may use both orgs. Result 12 is handled (status 1) with json [3], result 13 is in
        // org 2 and transmitted to user 2, and result 14 is a 2023 verify result with no level.
        data("{'bos_org': [{'id': 1, 'name': 'Org A'}, {'id': 2, 'name': 'Org B'}],"
                + "'perm_userorg': [{'id': 1, 'user': 1, 'org': 1}, {'id': 2, 'user': 1, 'org': 2}],"
                + "'bos_user': [{'id': 1, 'name': 'U1'}, {'id': 2, 'name': 'U2'}],"
                + "'tctb_label_group': [{'id': 501, 'name': 'Invoice', 'number': 'L1'}, {'id': 502, 'name': 'Stock', 'number': 'L2'}],"
                + "'bd_taxcategory': [{'id': 7, 'name': 'VAT'}, {'id': 8, 'name': 'CIT'}], 'tctrc_risk_level': [{'id': 1, 'name': 'High'}],"
                + "'tctrc_element': [{'id': 900, 'number': 'E1', 'name': 'E1', 'formula': '[]'}],"
                + "'tctrc_risk_definition': ["
                + " {'id': 100, 'name': 'R1', 'number': 'N1', 'risktype': '1', 'caltype': '1', 'day': '5', 'bmvalue': 15,"
                + "  'resultshow': '2', 'element': 900, 'labelentity': [{'labelid': 501}, {'labelid': 502}], 'taxtypemul': [7]},"
                + " {'id': 200, 'name': 'R2', 'number': 'N2', 'risktype': '2', 'caltype': '2', 'month': '2', 'day': '15',"
                + "  'taxtypemul': [8]},"
                + " {'id': 300, 'name': 'R3', 'number': 'N3', 'risktype': '3', 'caltype': '1', 'day': '1'}],"
                + "'tctrc_risk_run_result': ["
                + " {'id': 11, 'risk': 100, 'runorg': 1, 'assignorg': 1, 'rlevel': 1, 'result': '1234.5', 'status': '0', 'startdate': '2024-01-01', 'enddate': '2024-03-31', 'runtime': '2024-04-01'},"
                + " {'id': 12, 'risk': 200, 'runorg': 1, 'result': '7', 'json': '[3]', 'status': '1', 'startdate': '2024-01-01', 'enddate': '2024-03-31',"
                + "  'runtime': '2024-04-01'},"
                + " {'id': 13, 'risk': 100, 'runorg': 2, 'result': '12', 'status': '2', 'transmit': 2, 'startdate': '2024-01-01', 'enddate': '2024-03-31'},"
                + " {'id': 14, 'risk': 300, 'runorg': 1, 'json': '[]', 'status': '0', 'startdate': '2023-01-01', 'enddate': '2023-03-31',"
                + "  'runtime': '2023-04-01'}]}");
    }

    private static FormView openList(Map<String, Object> params) {
        // Attaches the plugin under test explicitly, so the list behaviour checked below is that
        // plugin's.
        return Host.openWithPlugins(LIST, params, RiskRunResultListPlugin.class);
    }

    @Test
    void listsResultsWithDefaultsFiltersAndShownTexts() {
        riskData();
        FormView view = openList(params("orgid", "1", "startdate", "2024-01-01", "enddate", "2024-12-31"));
        // orgid becomes the default of the org name filter, and the two dates become the default
        // range of the runtime filter.
        assertEquals("1", view.getFilterColumn("runorg.name").getDefaultValue());
        assertEquals(List.of("2024-01-01", "2024-12-31"), view.getFilterColumn("runtime").getDefaultValues());
        // org 1 and the date range: 13 (org 2) and 14 (2023) are left out
        assertEquals(List.of(11L, 12L), view.getList().getRowIds());
        // a date param that is not a string filters the same way
        FormView dated = openList(params("orgid", "1", "startdate", java.sql.Date.valueOf("2024-01-01"), "enddate", "2024-12-31"));
        assertEquals(List.of(11L, 12L), dated.getList().getRowIds());
        // label joins the names of the risk's label groups with commas, in entry order.
        assertEquals("Invoice,Stock", view.getList().getShownValue(11L, "label"));
        // The cycle text is built from caltype and day, and for the quarterly caltype 2 from the
        // month as well.
        assertEquals("月度5号", view.getList().getShownValue(11L, "risk.caltype"));
        assertEquals("季度第2个月15号", view.getList().getShownValue(12L, "risk.caltype"));
        // Result 11 of number risk 100 is shown with grouping and four decimals, while result 12
        // of sample risk 200 shows a dash instead of its stored 7.
        assertEquals("1,234.5000", view.getList().getShownValue(11L, "result"));
        assertEquals("-", view.getList().getShownValue(12L, "result"));

        // the tax type searches the risk's tax types; a label search narrows to risks carrying that label
        Host.search(view, "risk.taxtype2.id", 8L);
        // Tax type 8 belongs only to risk 200, so only result 12 remains.
        assertEquals(List.of(12L), view.getList().getRowIds());
        // A search with no value clears the tax type filter before the label search.
        Host.search(view, "risk.taxtype2.id");
        Host.search(view, "risk.labelid.number", "502");
        // 502 is only on risk 100, and result 13 of that risk is in org 2, outside the org 1
        // default, so only 11 remains. The searched values are cached as a JSON array under
        // labelId.
        assertEquals(List.of(11L), view.getList().getRowIds());
        assertEquals("[\"502\"]", view.getPageCacheValues().get("labelId"));
    }

    @Test
    void orgParamsRiskParamsAndSelectQueryType() {
        riskData();
        // Result 13's result becomes the text null.
        data("{'tctrc_risk_run_result': [{'id': 13, 'risk': 100, 'runorg': 2, 'result': 'null', 'status': '2', 'startdate': '2024-01-01'}]}");
        // "all" drops the org default; riskid narrows the first load only; "null" results show as no data
        FormView all = openList(params("orgid", "all", "riskid", "100", "querytype", "select"));
        assertNull(all.getFilterColumn("runorg.name").getDefaultValue());
        // With every org and risk 100, results 11 and 13 load; 12 and 14 belong to other risks.
        assertEquals(List.of(11L, 13L), all.getList().getRowIds());
        assertEquals("无数据", all.getList().getShownValue(13L, "result"));
        // querytype select leaves the status and dealresult columns out of the shown values.
        assertFalse(all.getList().getShownValues().get(0).containsKey("status"));
        assertFalse(all.getList().getShownValues().get(0).containsKey("dealresult"));
        Host.operate(all, "refresh");
        // The refresh sets no date filter, so the 2023 result 14 loads as well and all four rows
        // appear.
        assertEquals(4, all.getList().getRowIds().size());

        // a list of org ids; a risk id list; level, status and calculation type defaults; the user's current org
        FormView some = openList(params("orgid", List.of(1L, 2L), "risklist", List.of("", "13", "14")));
        // The empty risklist entry is skipped. Orgs 1 and 2 let both 13 and 14 through, because no
        // dates are given.
        assertEquals(List.of(13L, 14L), some.getList().getRowIds());
        assertTrue(some.getList().getShownValues().get(0).containsKey("status"));
        FormView plain = openList(params("rlevel", "1", "status", "0", "caltype", "2"));
        assertEquals("1", plain.getFilterColumn("rlevel.name").getDefaultValue());
        assertEquals("0", plain.getFilterColumn("status").getDefaultValue());
        assertEquals("2", plain.getFilterColumn("runtime").getDefaultValue());
        // With no orgid, the org filter defaults to the current user's org 1.
        assertEquals("1", plain.getFilterColumn("runorg.name").getDefaultValue());
        // Only 11 is in org 1 with level 1 and status 0: 12 has status 1, 13 is in org 2, and 14
        // has no level.
        assertEquals(List.of(11L), plain.getList().getRowIds());
    }

    @Test
    void hyperlinkOpensTheResultPageOfTheRiskType() {
        riskData();
        FormView view = openList(params("orgid", "all"));
        // Result 11's risk is a number risk (type 1), so the number form opens with the risk id as
        // number, the org id as a string and the risk name.
        Host.hyperLinkClick(view, "risk.name", 11L);
        FormView page = view.getShownForm("tctrc_risk_result_number");
        Map<String, Object> p = page.getFormShowParameter().getCustomParams();
        assertEquals(11L, p.get("resultid"));
        assertEquals(100L, p.get("number"));
        assertEquals("1", p.get("orgid"));
        assertEquals("R1", p.get("riskname"));
        // Type 2 opens the sample form and type 3 the verify form, each with its result id, so
        // three clicks show three forms.
        Host.hyperLinkClick(view, "risk.name", 12L);
        assertEquals(12L, view.getShownForm("tctrc_risk_result_sample").getFormShowParameter().getCustomParams().get("resultid"));
        Host.hyperLinkClick(view, "risk.name", 14L);
        assertEquals(14L, view.getShownForm("tctrc_risk_result_verify").getFormShowParameter().getCustomParams().get("resultid"));
        assertEquals(3, view.getShownForms().size());
    }

    @Test
    void guidanceOpensTheHandleFormAndRefusesDoneResults() {
        riskData();
        FormView view = openList(params("orgid", "all"));
        // 12 against a benchmark of 15% is higher
        Host.selectRows(view, 13L);
        Host.operate(view, "donothingguide");
        // The handle form gets the result id, the risk id, the type, the raw result text and 1 for
        // a result above the benchmark.
        Map<String, Object> p = view.getShownForm("tctrc_risk_result_handle").getFormShowParameter().getCustomParams();
        assertEquals(13L, p.get("resultid"));
        assertEquals(100L, ((Number) p.get("riskId")).longValue());
        assertEquals("1", p.get("riskType"));
        assertEquals("12", p.get("riskResult"));
        assertEquals("1", p.get("isHigherStandardValue"));

        Host.selectRows(view, 12L);
        // Result 12 has status 1, so guidance is refused with an error notification and the shown
        // form count stays at 1.
        Host.operate(view, "donothingguide");
        assertEquals("error: “已处理”状态的风险结果不能再录入处理指引。", view.getNotifications().get(0).toString());
        assertEquals(1, view.getShownForms().size());
        // one row at a time
        Host.selectRows(view, 11L, 14L);
        // With two rows selected the refusal is the second notification, and still no form opens.
        Host.operate(view, "donothingguide");
        assertEquals("请选择一行数据。", view.getNotificationTexts().get(1));
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void cancelHandlingAsksThenResetsAndRecords() {
        riskData();
        FormView view = openList(params("orgid", "all"));
        Host.selectRows(view, 12L);
        Host.operate(view, "donothingundo");
        // Answering No keeps status 1 and writes no handle record.
        Host.confirm(view, MessageBoxResult.No);
        assertEquals("1", Store.find("tctrc_risk_run_result", 12L).getString("status"));
        assertTrue(Store.rows("tctrc_risk_result_handle").isEmpty());

        Host.operate(view, "donothingundo");
        // Yes resets the status to 0, records result 4 with the stored json [3] as riskresult, and
        // queues a list refresh.
        Host.confirm(view, MessageBoxResult.Yes);
        assertEquals("0", Store.find("tctrc_risk_run_result", 12L).getString("status"));
        assertEquals(1, Store.rows("tctrc_risk_result_handle").size());
        assertEquals(12L, Store.rows("tctrc_risk_result_handle").get(0).getLong("resultid"));
        assertEquals("4", Store.rows("tctrc_risk_result_handle").get(0).getString("result"));
        assertEquals("[3]", Store.rows("tctrc_risk_result_handle").get(0).getString("riskresult"));
        assertTrue(view.getOperations().contains("refresh"));

        // a to-do result, and a result transmitted to another user, cannot be cancelled
        Host.selectRows(view, 11L);
        Host.operate(view, "donothingundo");
        Host.selectRows(view, 13L);
        Host.operate(view, "donothingundo");
        // Waiting result 11 and result 13, transmitted to user 2, are refused without asking, so
        // the confirm count stays at the two answered above.
        assertEquals(List.of("“待处理”状态的风险结果不能取消处理。", "“转交中”状态的风险结果只有转交后的处理人可以处理。"),
                view.getNotificationTexts());
        assertEquals(2, view.getConfirms().size());
    }

    @Test
    void handlerDialogsCheckTheRecordAndPassTheResult() {
        riskData();
        FormView view = openList(params("orgid", "all"));
        Host.selectRows(view, 11L);
        // The normal dialog gets the result text as json, runorg as a long, and numriskresulttype
        // 1 because 1234.5 lies above the benchmark 15.
        Host.operate(view, "donothingnormal");
        Map<String, Object> p = view.getShownForm("tctrc_handle_normal").getFormShowParameter().getCustomParams();
        assertEquals(11L, p.get("resultid"));
        assertEquals("1234.5", p.get("json"));
        assertEquals(1L, p.get("runorg"));
        assertEquals("1", p.get("numriskresulttype"));

        Host.selectRows(view, 12L);
        // Handling result 12, which is already handled, is refused, while its history still opens
        // with json [3].
        Host.operate(view, "donothingrisk");
        assertEquals("“已处理”状态的风险结果不能再处理，请先取消处理。", view.getNotificationTexts().get(0));
        Host.operate(view, "donothinghistory");
        assertEquals("[3]", view.getShownForm("tctrc_handle_history").getFormShowParameter().getCustomParams().get("json"));

        // transmitted to user 2: refused for user 1, allowed for user 2
        Host.selectRows(view, 13L);
        // User 1 is refused, which makes the second notification. As user 2, the transmittee, the
        // transmit form opens, so the three shown forms are normal, history and transmit.
        Host.operate(view, "donothingtransmit");
        assertEquals(2, view.getNotifications().size());
        RequestContext.get().setUserId(2L);
        Host.operate(view, "donothingtransmit");
        assertEquals("1", view.getShownForm("tctrc_handle_transmit").getFormShowParameter().getCustomParams().get("numriskresulttype"));
        assertEquals(3, view.getShownForms().size());
    }
}
