/*
 * Drives the risk control list and edit forms through Host on a small data set. User 1 may use
 * orgs 1 and 2, but only org 1 is a taxpayer; tax category 11 has expired, and declaration type 21
 * carries MODEL3. Controls 40 and 41 start enabled and are the counterparts for the clash checks.
 * The edit tests open the edit form from the list after a tree click.
 */
package kd.taxc.tctrc.definition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;
import kd.taxc.tctrc.formplugin.definition.riskcontrol.RiskControlListPlugin;

/** Risk controls, their edit form and their list, and the clash rule. */
class RiskControlTest extends FormTestBase {
    private static final String ENTITY = "tctrc_risk_control";

    @BeforeEach
    void controlData() {
        data("{'bos_org': [{'id': 1, 'name': 'Org A'}, {'id': 2, 'name': 'Org B'}],"
                + " 'perm_userorg': [{'id': 1, 'user': 1, 'org': 1}, {'id': 2, 'user': 1, 'org': 2}],"
                + " 'tax_org': [{'id': 1, 'org': 1, 'istaxpayer': '1'}, {'id': 2, 'org': 2, 'istaxpayer': '0'}],"
                + " 'bd_taxcategory': [{'id': 10, 'name': 'VAT', 'activedate': '2000-01-01'},"
                + "   {'id': 11, 'name': 'CIT', 'activedate': '2000-01-01', 'expdate': '2001-01-01'}],"
                + " 'declare_report_type': [{'id': 20, 'number': 'SB1', 'name': 'Decl 1', 'modelversion': 'MODEL1'},"
                + "   {'id': 21, 'number': 'SB3', 'name': 'Decl 3', 'modelversion': 'MODEL3'}]}");
        // Control 40 covers org 1, VAT and type 20; Control 41 covers all orgs, VAT and type 21
        // with draft purpose A.
        control(40, "1", 1, 10, 20, "");
        control(41, "1", 0, 10, 21, "A");
    }

    /** A control; org 0 means all orgs. */
    private static void control(long id, String enable, long org, long taxType, long sbbType, String purpose) {
        // Org 0 gives isallorg true and an empty org entry; any other org gets a single entry row.
        data("{'" + ENTITY + "': [{'id': " + id + ", 'number': 'C" + id + "', 'name': 'Control " + id + "', 'enable': '" + enable
                + "', 'isallorg': " + (org == 0) + ", 'taxtype': [" + taxType + "], 'sbbtype': [" + sbbType
                + "], 'entryentity': [" + (org == 0 ? "" : "{'org': " + org + "}") + "], 'draftpurpose': '" + purpose + "'}]}");
    }

    private static FormView list() {
        return Host.openWithPlugins("tctrc_risk_control_list", params(), RiskControlListPlugin.class);
    }

    /**
     * The new operation shows the edit form as a child of the list, and the tree node clicked
     * before sets its tax type.
     */
    private static FormView newControl(FormView list) {
        Host.operate(list, "new");
        return list.getShownForm("tctrc_risk_control");
    }

    private static void addFilterRow(FormView edit) {
        FilterGrid grid = edit.getControl("filtergridap");
        // Adds a condition row straight into the grid state, because a save without any condition
        // is refused.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("rlevel", "=", "1"));
    }

    private static String enable(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY).getString("enable");
    }

    @Test
    void editTakesTreeTaxTypeFiltersF7AndSavesFilterJson() {
        FormView list = list();
        Host.treeNodeClick(list, 10L);
        FormView edit = newControl(list);
        assertEquals(List.of(10L), edit.getModel().getEntryEntity("taxtype").stream().map(r -> r.getLong("fbasedataid.id")).toList());

        // The org F7 allows only org 1, the permitted org that tax_org marks as a taxpayer. The
        // tax type F7 takes category 10 and refuses 11, whose expiry date has passed.
        QFilter orgFilter = Host.f7(edit, "org").get(0);
        assertEquals(List.of(1L), orgFilter.getValue());
        QFilter taxFilter = Host.f7(edit, "taxtype").get(0);
        assertTrue(taxFilter.test(BusinessDataServiceHelper.loadSingle(10L, "bd_taxcategory")));
        assertFalse(taxFilter.test(BusinessDataServiceHelper.loadSingle(11L, "bd_taxcategory")));

        addFilterRow(edit);
        Host.addEntryRow(edit, "entryentity");
        Host.setEntryValue(edit, "entryentity", "org", 2L, 0);
        Host.setValue(edit, "sbbtype", List.of(20L));
        assertTrue(Host.operate(edit, "save").isSuccess(), edit.getNotificationTexts().toString());
        long id = edit.getModel().getDataEntity().getLong("id");
        // An explicit org row (org 2) makes the stored control not all-org.
        assertFalse(BusinessDataServiceHelper.loadSingle(id, ENTITY).getBoolean("isallorg"));

        // Reopening from storage rebuilds the grid from the saved filter, and its columns are
        // limited to the level fields and the risk name and number.
        FormView again = Host.openBill("tctrc_risk_control", id);
        FilterGrid grid = again.getControl("filtergridap");
        assertEquals("rlevel", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        assertTrue(grid.getFilterColumns().stream().map(c -> c.get("fieldName").toString())
                .allMatch(f -> f.equals("rlevel") || f.startsWith("rlevel.") || f.equals("risk.name") || f.equals("risk.number")));
    }

    @Test
    void editSaveRefusals() {
        FormView list = list();
        Host.treeNodeClick(list, 10L);
        FormView edit = newControl(list);
        // Type 20 meets Control 40, and type 21 is a version-3 type. The save is therefore refused
        // three times: first for the missing condition, then for the empty draft purpose, then for
        // the clash.
        Host.setValue(edit, "sbbtype", List.of(20L, 21L));
        assertFalse(Host.operate(edit, "save").isSuccess());
        addFilterRow(edit);
        assertFalse(Host.operate(edit, "save").isSuccess());
        Host.setValue(edit, "draftpurpose", "B");
        assertFalse(Host.operate(edit, "save").isSuccess());
        List<String> texts = edit.getNotificationTexts();
        assertEquals(List.of("请设置风险强控条件。", "底稿用途不能为空。"), texts.subList(0, 2));
        // Only Control 40 is named, because Control 41 shares type 21 but has draft purpose A, not
        // B; no refused save adds a row.
        assertTrue(texts.get(2).contains("Control 40") && !texts.get(2).contains("Control 41"), texts.get(2));
        assertEquals(2, Store.rows(ENTITY).size());

        FormView other = newControl(list);
        addFilterRow(other);
        Host.setValue(other, "sbbtype", List.of(21L));
        Host.setValue(other, "draftpurpose", "B");
        assertTrue(Host.operate(other, "save").isSuccess(), "a version-3 type with another draft purpose does not clash");
    }

    @Test
    void listCachesTreeNodeFiltersByTaxTypeAndEnables() {
        control(42, "0", 2, 11, 20, "");
        FormView list = list();
        assertEquals(Boolean.FALSE, list.getVisible("flexpanel_treebtn"));
        Host.treeNodeClick(list, 11L);
        // A tax-type node is cached by id and filters the list to that tax type. Node '0' shows
        // all three controls, and the root node clears the cache to an empty string.
        assertEquals("11", list.getPageCacheValues().get(RiskControlListPlugin.CACHE_TREE_SELECTED_NODE_ID));
        assertEquals(List.of(42L), list.getList().getRowIds().stream().map(o -> ((Number) o).longValue()).toList());
        Host.treeNodeClick(list, "0");
        assertEquals(3, list.getList().getRowIds().size());
        Host.treeNodeClick(list, "root");
        assertEquals("", list.getPageCacheValues().get(RiskControlListPlugin.CACHE_TREE_SELECTED_NODE_ID));

        Host.selectRows(list, 42L);
        // Control 42 is the only control with CIT, so enabling it meets no enabled counterpart.
        assertTrue(Host.operate(list, "enable").isSuccess());
        assertEquals("1", enable(42));
    }

    /** Clash: same org (or all orgs), a shared tax type and a shared declaration type; for version 3 also the same draft purpose. */
    @Test
    void enableRefusedOnClash() {
        control(43, "0", 2, 10, 20, "");
        control(44, "0", 2, 10, 20, "");
        control(45, "0", 0, 10, 20, "");
        control(46, "0", 1, 10, 21, "A");
        control(47, "0", 1, 11, 20, "");
        control(48, "0", 1, 10, 21, "B");
        FormView list = list();
        // 45 covers all orgs and so meets Control 40 in org 1; 46 matches Control 41 on VAT, type
        // 21 and purpose A.
        Map<Long, String> refusals = Map.of(45L, "Control 40", 46L, "Control 41");
        // 43 and 44 match each other on org 2, VAT and type 20, so selecting both together is
        // refused.
        Host.selectRows(list, 43L, 44L);
        assertFalse(Host.operate(list, "enable").isSuccess());
        assertEquals("税务组织、税种和申报表类型相同时，控制方案不允许同时启用多条，请重新选择。", list.getNotificationTexts().get(0));
        for (Map.Entry<Long, String> refusal : refusals.entrySet()) {
            Host.selectRows(list, refusal.getKey());
            assertFalse(Host.operate(list, "enable").isSuccess());
            String text = list.getNotificationTexts().get(list.getNotificationTexts().size() - 1);
            assertTrue(text.contains(refusal.getValue()), text);
        }
        // None of these clash: without 44, 43 is alone in org 2; 47 uses CIT; and 48's purpose B
        // differs from Control 41's A.
        Host.selectRows(list, 43L, 47L, 48L);
        assertTrue(Host.operate(list, "enable").isSuccess(), list.getNotificationTexts().toString());
        for (long id : new long[] {43, 47, 48}) {
            assertEquals("1", enable(id));
        }
        for (long id : new long[] {44, 45, 46}) {
            assertEquals("0", enable(id));
        }
    }
}
