/*
 * Tests collecting a risk from the sample result page and deleting collections from the
 * my-collections list. Each test starts from riskData, where definitions 200 and 201, results 500
 * to 502 and run lists 600 and 601 all have collect set to 1. Collection records in
 * tctrc_collect_explain are added per test, keyed by risk and user. The collect, collected and
 * uncollect buttons are checked together, and uncollecting clears the flag only on rows of the
 * affected risk.
 */
package kd.taxc.tctrc.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;

/** Collecting a risk: result page toolbar (RiskCollectPlugin) and my collections list (RiskCollectMine). */
class CollectTest extends FormTestBase {

    @BeforeEach
    void riskData() {
        // Risk 201's rows act as a control: their collect flag must stay 1 when risk 200 is
        // uncollected.
        data("{'bos_org': [{'id': 1, 'name': 'Org A'}], 'bos_user': [{'id': 1, 'name': 'Ann'}, {'id': 2, 'name': 'Bob'}],"
                + "'tctrc_risk_level': [{'id': 1, 'name': 'High'}],"
                + "'tctrc_risk_definition': [{'id': 200, 'number': 'RS', 'name': 'Sample risk', 'risktype': '2', 'collect': 1},"
                + "  {'id': 201, 'number': 'RT', 'name': 'Other risk', 'risktype': '2', 'collect': 1}],"
                + "'tctrc_risk_run_result': [{'id': 500, 'risk': 200, 'runorg': 1, 'rlevel': 1, 'status': '0', 'collect': 1},"
                + "  {'id': 501, 'risk': 200, 'runorg': 1, 'rlevel': 1, 'status': '0', 'collect': 1},"
                + "  {'id': 502, 'risk': 201, 'runorg': 1, 'rlevel': 1, 'status': '0', 'collect': 1}],"
                + "'tctrc_risk_run_list': [{'id': 600, 'risk': 200, 'collect': 1}, {'id': 601, 'risk': 201, 'collect': 1}]}");
    }

    private static FormView resultPage() {
        // Result 500 belongs to risk 200, so the page acts on that risk.
        return Host.open("tctrc_risk_result_sample", params("resultid", 500L));
    }

    /**
     * collected and uncollect show together when the user has a record for the risk; collect shows
     * only when there is none.
     */
    private static void assertCollectButtons(FormView page, boolean collected) {
        assertEquals(collected, page.getVisible("collected"));
        assertEquals(collected, page.getVisible("uncollect"));
        assertEquals(!collected, page.getVisible("collect"));
    }

    private static List<Long> collects(String entity) {
        // Flags come back in store order, so the lists asserted below line up with the ids in
        // riskData.
        return Store.rows(entity).stream().map(r -> r.getLong("collect")).collect(Collectors.toList());
    }

    @Test
    void collectThenUncollectFromTheResultPage() {
        // another user's record does not count
        data("{'tctrc_collect_explain': [{'id': 900, 'risk': 200, 'user': 2}]}");
        FormView page = resultPage();
        // Record 900 belongs to user 2, so the page starts uncollected.
        assertCollectButtons(page, false);

        Host.itemClick(page, "toolbar", "collect");
        FormView explain = page.getShownForm("tctrc_collect_explain");
        assertNotNull(explain);
        // The explain form receives the risk id as a string, plus the risk name.
        assertEquals("200", explain.getFormShowParameter().getCustomParams().get("riskId"));
        assertEquals("Sample risk", explain.getFormShowParameter().getCustomParams().get("riskName"));
        // the explain form saves the user's record and returns its id
        data("{'tctrc_collect_explain': [{'id': 901, 'risk': 200, 'user': 1}]}");
        // Closing with the record id switches the buttons and caches that id under collectId,
        // which the uncollect below uses.
        Host.close(explain, "901");
        assertCollectButtons(page, true);
        assertEquals("901", page.getPageCacheValues().get("collectId"));

        Host.itemClick(page, "toolbar", "uncollect");
        // Only user 1's record 901 is deleted; user 2's record 900 stays.
        assertEquals(List.of(900L), Store.rows("tctrc_collect_explain").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertEquals("取消成功。", page.getNotificationTexts().get(page.getNotificationTexts().size() - 1));
        assertCollectButtons(page, false);
        // Flags drop to 0 only for risk 200's rows: definition 200, results 500 and 501, and run
        // list 600.
        assertEquals(List.of(0L, 1L), collects("tctrc_risk_definition"));
        assertEquals(List.of(0L, 0L, 1L), collects("tctrc_risk_run_result"));
        assertEquals(List.of(0L, 1L), collects("tctrc_risk_run_list"));

        // a second uncollect finds no record and does nothing
        int notes = page.getNotifications().size();
        Host.itemClick(page, "toolbar", "uncollect");
        assertEquals(notes, page.getNotifications().size());
        // closing the explain form without an id leaves the buttons
        Host.itemClick(page, "toolbar", "collect");
        Host.close(page.getShownForm("tctrc_collect_explain"), null);
        assertCollectButtons(page, false);
    }

    @Test
    void myCollectionsListsAndDeletesTheSelectedOnes() {
        // Both records belong to user 1, so the page opens in the collected state.
        data("{'tctrc_collect_explain': [{'id': 901, 'risk': 200, 'user': 1}, {'id': 902, 'risk': 201, 'user': 1}]}");
        FormView page = resultPage();
        assertCollectButtons(page, true);

        Host.itemClick(page, "toolbar", "mycollect");
        FormView mine = page.getShownForm("bos_list");
        assertNotNull(mine);
        assertEquals(List.of(901L, 902L), mine.getList().getRowIds());

        Host.itemClick(mine, "toolbarap", "concelcollect");
        // With nothing selected the delete is refused and both records stay.
        assertEquals("至少需要选中一行收藏的数据。", mine.getNotificationTexts().get(0));
        assertEquals(2, Store.rows("tctrc_collect_explain").size());

        Host.selectRows(mine, 901L, 902L);
        Host.itemClick(mine, "toolbarap", "concelcollect");
        assertEquals(List.of(), Store.rows("tctrc_collect_explain"));
        assertEquals(List.of(), mine.getList().getRowIds());
        // The deleted ids are returned to the caller as one comma-joined string.
        assertEquals(List.of("901,902"), mine.getReturnedData());

        mine.close();
        // Closing the list updates the page; with user 1's records gone, the collect button shows
        // again.
        assertCollectButtons(page, false);
    }
}
