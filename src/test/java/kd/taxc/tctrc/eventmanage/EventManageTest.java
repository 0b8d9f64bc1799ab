/*
 * Tests for event management drive the event list, the handler list and the event bill. Each test
 * loads the rows from eventData, opens a form through Host, and asserts on row ids, org filter
 * defaults, notifications and the recorded operations. Some steps change the request context's org
 * or user partway through, so the assertions after such a change depend on that new context. Org 9
 * is permitted for user 1 but has no tax_org row, which lets the tests tell a permitted org apart
 * from a permitted tax org.
 */
package kd.taxc.tctrc.eventmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;
import kd.taxc.tctrc.formplugin.eventmanage.EventHandlerList;
import kd.taxc.tctrc.formplugin.eventmanage.EventManagementList;

/** Event management: its list, the handler list and the bill. */
class EventManageTest extends FormTestBase {

    /** User 1 may use tax orgs 1 and 2; org 3 is a tax org of someone else. */
    private static void eventData() {
        // EV1 and H1 carry billstatus 'C' and handlestatus '1' and pass the single-row checks. EV2
        // and H2 carry 'A' and '0' and fail them. EV3 and H3 sit in org 3 and must stay hidden
        // from user 1.
        data("{'bos_org': [{'id': 1, 'name': 'A'}, {'id': 2, 'name': 'B'}, {'id': 3, 'name': 'C'}, {'id': 9, 'name': 'Group'}],"
                + "'perm_userorg': [{'id': 1, 'user': 1, 'org': 1}, {'id': 2, 'user': 1, 'org': 2}, {'id': 3, 'user': 1, 'org': 9}],"
                + "'tax_org': [{'id': 51, 'org': 1, 'taxpayer': 'Payer A'}, {'id': 52, 'org': 2, 'taxpayer': 'Payer B'},"
                + " {'id': 53, 'org': 3, 'taxpayer': 'Payer C'}],"
                + "'tctf_event_management': ["
                + " {'id': 31, 'billno': 'EV1', 'org': 1, 'billstatus': 'C', 'handlestatus': '1', 'effectdate': '2024-01-01', 'invaliddate': '2024-03-31'},"
                + " {'id': 32, 'billno': 'EV2', 'org': 2, 'billstatus': 'A', 'handlestatus': '0'},"
                + " {'id': 33, 'billno': 'EV3', 'org': 3, 'billstatus': 'C'}],"
                + "'tctf_event_manage_handler': ["
                + " {'id': 41, 'billno': 'H1', 'reseventcode': 'EV1', 'org': 1, 'billstatus': 'C', 'handlestatus': '1',"
                + "  'effectdate': '2024-04-01', 'invaliddate': '2024-06-30'},"
                + " {'id': 42, 'billno': 'H2', 'reseventcode': 'EV2', 'org': 2, 'billstatus': 'A', 'handlestatus': '0'},"
                + " {'id': 43, 'billno': 'H3', 'reseventcode': 'EV3', 'org': 3, 'billstatus': 'C'}]}");
    }

    @Test
    void eventListFiltersByTaxOrgAndChecksPushes() {
        eventData();
        FormView view = Host.openWithPlugins("tctf_event_management_list", params(), EventManagementList.class);
        // Row 33 is left out because org 3, though a tax org, is not among user 1's permitted
        // orgs.
        assertEquals(List.of(31L, 32L), view.getList().getRowIds());
        // In the starting context the org filter gets no default value; compare the org 9 case
        // below, which does get one.
        assertTrue(view.getFilterColumn("org.number").getDefaultValues().isEmpty());
        // The effect and invalid dates are shown together in the effectdate column as one range
        // joined by a hyphen.
        assertEquals("2024年01月01日-2024年03月31日", view.getList().getShownValue(31L, "effectdate"));

        // With two rows selected, push and glscpush each fail with the batch errors. Row 32 alone
        // then fails the status checks with tips, because of its 'A' billstatus and '0'
        // handlestatus.
        Host.selectRows(view, 31L, 32L);
        Host.operate(view, "push");
        Host.operate(view, "glscpush");
        Host.selectRows(view, 32L);
        Host.operate(view, "push");
        Host.operate(view, "glscpush");
        assertEquals(List.of("error: 不支持批量处理。", "error: 不支持批量关联生成。",
                "tip: 只有已审核的单据才能处理。", "tip: 关联生成时，只能选择已处理的事件管理。"),
                view.getNotifications().stream().map(Object::toString).toList());
        // All four refused attempts are still recorded as operations, each marked cancelled.
        assertEquals(List.of("push (cancelled)", "glscpush (cancelled)", "push (cancelled)", "glscpush (cancelled)"),
                view.getOperations());

        Host.operate(view, "canceldone");
        // subList(4, 6) skips the four cancelled entries above. canceldone is not refused and is
        // followed by a list refresh.
        assertEquals(List.of("canceldone", "refresh"), view.getOperations().subList(4, 6));

        // a current org that is not one of the user's tax orgs: the first permitted one is the default
        RequestContext.get().setOrgId(9L);
        // Org 9 is permitted but has no tax_org row, so the default falls back to org 1 and only
        // EV1 is listed.
        FormView other = Host.openWithPlugins("tctf_event_management_list", params(), EventManagementList.class);
        assertEquals(List.of("1"), other.getFilterColumn("org.number").getDefaultValues());
        assertEquals(List.of(31L), other.getList().getRowIds());
    }

    @Test
    void handlerListChecksPushesAndOpensTheSourceEvent() {
        eventData();
        FormView view = Host.openWithPlugins("tctf_event_manage_handler_list", params(), EventHandlerList.class);
        // H3 in org 3 is filtered out, just as EV3 is in the event list.
        assertEquals(List.of(41L, 42L), view.getList().getRowIds());
        assertEquals("2024年04月01日-2024年06月30日", view.getList().getShownValue(41L, "effectdate"));
        // Org 3 is a tax org the user lacks, so the default again falls back to org 1.
        RequestContext.get().setOrgId(3L);
        FormView other = Host.openWithPlugins("tctf_event_manage_handler_list", params(), EventHandlerList.class);
        assertEquals(List.of("1"), other.getFilterColumn("org.number").getDefaultValues());
        assertEquals(List.of(41L), other.getList().getRowIds());

        // These pushes go to the first view, which was opened before the org was switched.
        Host.selectRows(view, 41L, 42L);
        Host.operate(view, "push");
        Host.operate(view, "glscpush");
        Host.selectRows(view, 42L);
        Host.operate(view, "push");
        Host.operate(view, "glscpush");
        Host.selectRows(view, 41L);
        Host.operate(view, "push");
        Host.operate(view, "glscpush");
        // Row 41 alone adds no notification, so only the four messages from the first two
        // selections appear.
        assertEquals(List.of("error: 不支持批量处理。", "error: 不支持批量关联生成。",
                "tip: 只有已审核的单据才能处理。", "tip: 关联生成时，只能选择已处理的事件管理。"),
                view.getNotifications().stream().map(Object::toString).toList());
        // an audited handler bill is pushed; associated generation never runs
        assertEquals(List.of("push", "glscpush (cancelled)"), view.getOperations().subList(4, 6));

        // a source event that no longer exists opens nothing
        data("{'tctf_event_manage_handler': [{'id': 44, 'billno': 'H4', 'reseventcode': 'EV9', 'org': 1}]}");
        // The count is taken before the click so the H4 link, whose EV9 matches no event billno,
        // can be shown to open no form.
        int shown = view.getShownForms().size();
        Host.hyperLinkClick(view, "reseventcode", 44L);
        assertEquals(shown, view.getShownForms().size());
        // H1's reseventcode EV1 resolves to event 31, which opens read-only in VIEW status.
        Host.hyperLinkClick(view, "reseventcode", 41L);
        FormView event = view.getShownForm("tctf_event_management");
        assertEquals(31L, ((BillShowParameter) event.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.VIEW, event.getStatus());
        assertEquals("EV1", event.getModel().getValue("billno"));
    }

    @Test
    void eventFormLimitsOrgsAndFillsTaxpayers() {
        eventData();
        FormView view = Host.open("tctf_event_management");
        // The org F7 returns QFilters; running them against bos_org shows which orgs the bill
        // allows.
        List<QFilter> filters = Host.f7(view, "org");
        // Only orgs 1 and 2 pass. Org 9 is permitted but not a tax org, and org 3 is a tax org the
        // user lacks.
        assertEquals(List.of(1L, 2L), QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]))
                .stream().map(r -> r.getLong("id")).toList());

        Host.setValue(view, "org", 1L);
        // A new entry row takes the header org 1 as its orgid and fills taxpayername from tax_org
        // 51.
        int row = Host.addEntryRow(view, "entryentity");
        assertEquals(1L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("orgid", row)).getLong("id"));
        assertEquals("Payer A", view.getModel().getValue("taxpayername", row));
        // Changing the row's org looks the taxpayer up again, here from tax_org 52.
        Host.setEntryValue(view, "entryentity", "orgid", 2L, row);
        assertEquals("Payer B", view.getModel().getValue("taxpayername", row));
        Host.operate(view, "save");
        // Index 3 is the saved bill, which comes after the three events loaded by eventData.
        assertEquals("Payer B", Store.rows("tctf_event_management").get(3)
                .getDynamicObjectCollection("entryentity").get(0).getString("taxpayername"));
        Host.setEntryValue(view, "entryentity", "orgid", null, row);
        // Clearing the org also clears the taxpayer instead of keeping the old name.
        assertNull(view.getModel().getValue("taxpayername", row));

        // a user with no tax orgs gets none to choose
        RequestContext.get().setUserId(2L);
        // User 2 has no perm_userorg rows, so the filters match no org.
        List<QFilter> none = Host.f7(Host.open("tctf_event_management"), "org");
        assertTrue(QueryServiceHelper.query("bos_org", "id", none.toArray(new QFilter[0])).isEmpty());
    }
}
