/*
 * Tests the licence gate. Opening any of four menu lists is refused with one message and shows no
 * rows, and event list actions that pass their own checks end in that same refusal instead of
 * running.
 */
package kd.taxc.tctrc.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.taxc.tctrc.FormTestBase;
import kd.taxc.tctrc.formplugin.eventmanage.EventManagementList;

/** The licence gate: the menu lists do not open, and licence checks of actions refuse. */
class LicenceGateTest extends FormTestBase {

    /**
     * Expected text of the licence refusal, shared by both tests.
     */
    private static final String REFUSAL = "error: 当前组织没有税务云产品的有效许可，不能使用此功能。";

    @Test
    void menuListsAreRefusedWithTheLicenceMessage() {
        // Rows are loaded so that an empty list shows the refusal at work, not an empty table.
        data("{'tctrc_risk_run_result': [{'id': 11, 'status': '0'}], 'tctf_event_management': [{'id': 31, 'org': 1}]}");
        for (String list : List.of("tctrc_risk_run_result_list", "tctrc_risk_control_list",
                "tctf_event_management_list", "tctf_event_manage_handler_list")) {
            FormView view = Host.open(list);
            // Each check passes the list id as its message, so a failure names the list.
            assertFalse(view.isOpened(), list);
            assertEquals(List.of(REFUSAL), view.getNotifications().stream().map(Object::toString).toList(), list);
            assertTrue(view.getList().getRowIds().isEmpty(), list);
        }
    }

    @Test
    void eventActionsThatPassTheirChecksEndInTheRefusal() {
        // EV1 is set up to pass the single-row push and glscpush checks, so any refusal must come
        // from the licence gate.
        data("{'tctf_event_management': [{'id': 31, 'billno': 'EV1', 'org': 1, 'billstatus': 'C', 'handlestatus': '1'}]}");
        FormView view = Host.openWithPlugins("tctf_event_management_list", params(), EventManagementList.class);
        Host.selectRows(view, 31L);
        Host.operate(view, "push");
        Host.operate(view, "glscpush");
        Host.hyperLinkClick(view, "billno", 31L);
        assertEquals(List.of(REFUSAL, REFUSAL, REFUSAL), view.getNotifications().stream().map(Object::toString).toList());
        // A refused action records no operation at all, not even a cancelled one.
        assertTrue(view.getOperations().isEmpty());
        assertTrue(view.getShownForms().isEmpty());
    }
}
