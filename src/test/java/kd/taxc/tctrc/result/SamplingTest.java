/*
 * Covers the sample result page, the sampling list it embeds, and the older sampling result page.
 * All tests use the rows seeded before each test: result 500 of sample risk 200, with records 11
 * and 12, while record 13 belongs to result 999; there are also two custom data sources and their
 * row tables. A record's fieldid lists data source entry ids, which choose the listed entity and
 * its columns. The record's entry index values choose the row ids the list loads. The old page
 * hands each record to the list through page cache values keyed by the record id.
 */
package kd.taxc.tctrc.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.taxc.tctrc.FormTestBase;

/** The sample result page and sampling list, and the old sampling result page. */
class SamplingTest extends FormTestBase {

    @BeforeEach
    void sampleData() {
        // fieldid 22,21 points into the entries of smp_invoice (Tax, Amount). fieldid 31 points
        // into smp_head, whose ischild is false, so smp_contract, its subname, is the entity that
        // gets listed.
        data("{'bos_org': [{'id': 1, 'name': 'Org A'}], 'tctrc_risk_level': [{'id': 1, 'name': 'High'}],"
                + "'tctrc_risk_definition': [{'id': 200, 'number': 'RS', 'name': 'Sample risk', 'risktype': '2', 'enable': '1'}],"
                + "'tctrc_risk_run_result': [{'id': 500, 'risk': 200, 'runorg': 1, 'rlevel': 1, 'status': '0', 'datestring': '2024-01'}],"
                + "'tctrc_result_records': ["
                + " {'id': 11, 'resultid': 500, 'text': 'amount > 5', 'exist': '1', 'title': 'Invoices', 'fieldid': '22,21',"
                + "  'entryentity': [{'index': '1', 'key': 'amount', 'value': '10'}, {'index': '3', 'key': 'amount', 'value': '30'},"
                + "                  {'index': '1', 'key': 'tax', 'value': '1'}]},"
                + " {'id': 12, 'resultid': 500, 'text': 'x = a', 'exist': '0', 'title': 'Contracts', 'fieldid': '31',"
                + "  'entryentity': [{'index': '7', 'key': 'x', 'value': 'a'}]},"
                + " {'id': 13, 'resultid': 999, 'text': 'other', 'fieldid': '31', 'entryentity': [{'index': '8', 'key': 'x', 'value': 'b'}]}],"
                + "'tctb_custom_datasource': ["
                + " {'id': 40, 'name': 'smp_invoice', 'ischild': 'true', 'entryentity': [{'id': 21, 'fieldname': 'amount', 'bizsubname': 'Amount'},"
                + "   {'id': 22, 'fieldname': 'tax', 'bizsubname': 'Tax'}, {'id': 23, 'fieldname': 'memo', 'bizsubname': 'Memo'}]},"
                + " {'id': 41, 'name': 'smp_head', 'subname': 'smp_contract', 'ischild': 'false',"
                + "   'entryentity': [{'id': 31, 'fieldname': 'x', 'bizsubname': 'X'}]}],"
                + "'smp_invoice': [{'id': 1, 'amount': 10, 'tax': 1}, {'id': 2, 'amount': 20, 'tax': 2}, {'id': 3, 'amount': 30, 'tax': 3}],"
                + "'smp_head': [{'id': 7, 'x': 'head'}],"
                + "'smp_contract': [{'id': 7, 'x': 'a'}, {'id': 8, 'x': 'b'}]}");
    }

    private static List<String> columnKeys(BillList list) {
        // Returns the list field keys in column order, so the tests can check the order the
        // columns were built in.
        return list.getColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList());
    }

    @Test
    void samplePageShowsOneBoxPerRecordAndSwitchesTheSamplingList() {
        FormView page = Host.open("tctrc_risk_result_sample", params("resultid", 500L));

        String boxes = JSON.toJSONString(page.getCustomControlMetas());
        assertTrue(boxes.contains("\"sampleitemriskstandard\""), boxes);
        // There is one box per record of result 500; record 13 of result 999 gets none.
        assertTrue(boxes.contains("flexpanelapentityrowrecord_11") && boxes.contains("flexpanelapentityrowrecord_12"), boxes);
        assertFalse(boxes.contains("flexpanelapentityrowrecord_13"), boxes);
        assertTrue(boxes.contains("Invoices") && boxes.contains("Contracts"), boxes);

        // the first record's list: the configured entity, its columns in fieldid order, only the recorded rows
        FormView list = page.getEmbedded("sampleresultshow");
        assertNotNull(list);
        assertEquals("smp_invoice", list.getList().getEntityId());
        // Columns follow fieldid order 22,21, so tax comes before amount.
        assertEquals(List.of("tax", "amount"), columnKeys(list.getList()));
        assertEquals("Tax", ((AbstractListColumn) list.getList().getColumns().get(0)).getCaption().getLocaleValue());
        assertEquals("50%", ((AbstractListColumn) list.getList().getColumns().get(0)).getWidth().getLocaleValue());
        // Rows are the distinct index values of record 11's entries. Index 1 appears twice (amount
        // and tax) but is listed once, and row 2 has no entry, so it is left out.
        assertEquals(List.of(1L, 3L), list.getList().getRowIds());
        assertEquals("smp_invoice", list.getPageCacheValues().get("entityname"));

        // another box: borders swap, the list switches to the sub entity (ischild "false") and its rows
        Host.click(page, "flexpanelapentityrowrecord_12");
        FormView second = page.getEmbedded("sampleresultshow");
        // Record 12 names field 31 of smp_head. Because that source's ischild is false, the list
        // shows its subname smp_contract, with row 7 taken from the record's entry index.
        assertEquals("smp_contract", second.getList().getEntityId());
        assertEquals(List.of("x"), columnKeys(second.getList()));
        assertEquals(List.of(7L), second.getList().getRowIds());
        String grey = "1px solid #d7d7e5";
        // After the switch, the box that is no longer selected carries only a grey border on all
        // four sides, while the selected box carries the highlight colour.
        assertEquals(Map.of("s", Map.of("b", Map.of("r", grey, "l", grey, "t", grey, "b", grey))),
                page.getControlMetadata("flexpanelapentityrowrecord_11"));
        assertTrue(String.valueOf(page.getControlMetadata("flexpanelapentityrowrecord_12")).contains("#5582f3"));

        // the selected box again changes nothing
        int shown = page.getShownForms().size();
        // Clicking the box that is already selected opens no new form.
        Host.click(page, "flexpanelapentityrowrecord_12");
        assertEquals(shown, page.getShownForms().size());
    }

    @Test
    void samplingListWithoutRecordedRowsOrConfigShowsNothingNew() {
        // a record without entries lists no rows (not every row)
        FormView empty = Host.open("tctrc_sampling_list", params("recordId", "15", "data", "[]", "15-fieldid", "21"));
        // The entity comes from the 15-fieldid param alone: entry 21 resolves to smp_invoice, and
        // the empty data array yields no row ids.
        assertEquals("smp_invoice", empty.getList().getEntityId());
        assertEquals(List.of(), empty.getList().getRowIds());
        // no fieldid: the list keeps no entity and loads nothing
        FormView none = Host.open("tctrc_sampling_list", params("recordId", "15", "data", "[{\"id\":\"1\"}]"));
        // Without a 15-fieldid param the list has no entity and never loads, even though data
        // names a row.
        assertEquals(null, none.getList().getEntityId());
        assertEquals(0, none.getList().getLoadCount());
    }

    @Test
    void oldSamplingResultCachesRecordsAndEmbedsTheListForFirstAndClickedRecord() {
        FormView page = Host.open("tctrc_sampling_result", params("resultid", 500L));

        String rows = JSON.toJSONString(page.getCustomControlMetas());
        // The old page builds a filter panel, one FlexPanelApEntityRow per record of result 500,
        // and the 且 text joining conditions.
        assertTrue(rows.contains("\"flexpanelapfliter\""), rows);
        assertTrue(rows.contains("FlexPanelApEntityRow_11") && rows.contains("FlexPanelApEntityRow_12"), rows);
        assertFalse(rows.contains("FlexPanelApEntityRow_13"), rows);
        assertTrue(rows.contains("且"), rows);

        // The first record becomes current, and its fieldid is cached under 11-fieldid.
        assertEquals("11", page.getPageCacheValues().get("current_record_id"));
        assertEquals("22,21", page.getPageCacheValues().get("11-fieldid"));
        // Under the bare record id the entries are regrouped into one map per index, with values
        // as strings: index 1 takes amount 10 and tax 1, and index 3 takes only amount 30.
        assertEquals(List.of(Map.of("id", "1", "amount", "10", "tax", "1"), Map.of("id", "3", "amount", "30")),
                JSON.parseArray(page.getPageCacheValues().get("11")));
        FormView first = page.getEmbedded("flexpanelap21");
        assertEquals("smp_invoice", first.getList().getEntityId());
        // The embedded list opens on the first record, with rows 1 and 3.
        assertEquals(List.of(1L, 3L), first.getList().getRowIds());

        // Clicking record 12 updates current_record_id, embeds the list again on smp_contract with
        // row 7, and marks the row with this page's own highlight colour.
        Host.click(page, "flexpanelapentityrow_12");
        assertEquals("12", page.getPageCacheValues().get("current_record_id"));
        FormView clicked = page.getEmbedded("flexpanelap21");
        assertEquals("smp_contract", clicked.getList().getEntityId());
        assertEquals(List.of(7L), clicked.getList().getRowIds());
        assertTrue(String.valueOf(page.getControlMetadata("flexpanelapentityrow_12")).contains("#419bf9"));
    }
}
