/*
 * Drives the risk definition bill through Host: creating one with labels and a variable, the
 * choices tied to the calculation type, the save checks, and how a preset or copied definition
 * opens. The data gives user 1 only org 2, a single tax category, one risk level with default
 * score 80, two enabled label groups, a version-3 declaration type and preset definition 50.
 */
package kd.taxc.tctrc.definition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;

/** The risk definition bill (tctrc_risk_number). */
class RiskDefinitionTest extends FormTestBase {
    private static final String FORM = "tctrc_risk_number";

    @BeforeEach
    void riskData() {
        data("{'bos_org': [{'id': 1, 'name': 'Org A'}, {'id': 2, 'name': 'Org B'}],"
                + " 'perm_userorg': [{'id': 1, 'user': 1, 'org': 2}],"
                + " 'bd_taxcategory': [{'id': 1, 'name': 'VAT'}],"
                + " 'tctrc_risk_level': [{'id': 1, 'name': 'High', 'defaultscore': '80'}],"
                + " 'tctb_label_group': [{'id': 7, 'name': 'L7', 'enable': '1'}, {'id': 8, 'name': 'L8', 'enable': '1'}],"
                + " 'declare_report_type': [{'id': 20, 'number': 'SB20', 'templateversion': '3'}],"
                + " 'tctrc_risk_definition': [{'id': 50, 'number': 'R1', 'name': 'Risk one', 'preset': '1', 'issbshow': false, 'caltype': '2', 'month': '3'}]}");
    }

    private static int comboCount(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().size();
    }

    @Test
    void createPickLabelsAndVariableSetScoreAndSave() {
        FormView view = Host.open(FORM);
        // Creation defaults the org to the only permitted one, 2, and the tax types to the only
        // category, 1.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("createorg")).getLong("id"));
        assertEquals(List.of(1L), view.getModel().getEntryEntity("taxtypemul").stream().map(r -> r.getLong("fbasedataid.id")).toList());

        Host.click(view, "label_addlabel");
        FormView labels = view.getShownForm("tctb_label_window");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(7L));
        picked.add(new ListSelectedRow(8L));
        // Closing the label window with rows 7 and 8 picked adds one label row for each, in pick
        // order.
        Host.close(labels, picked);
        assertEquals(List.of("L7", "L8"), view.getModel().getEntryEntity("labelentity").stream().map(r -> r.getString("labelid.name")).toList());

        Host.addEntryRow(view, "risklevelentryentity");
        Host.setEntryValue(view, "risklevelentryentity", "explain", "Too high ", 0);
        Host.click(view, "addvariable");
        // Closing the variable window with V1 appends ${V1} to the explain text, so 'Too high '
        // becomes 'Too high ${V1}'.
        Host.close(view.getShownForm("tctrc_variable_window"), Map.of("variablenumber", "V1"));
        // Choosing level 1 copies its default score 80 into the row.
        Host.setEntryValue(view, "risklevelentryentity", "rlevel", 1L, 0);
        DynamicObject levelRow = view.getModel().getEntryRowEntity("risklevelentryentity", 0);
        assertEquals("Too high ${V1}", levelRow.getString("explain"));
        assertEquals("80", levelRow.getString("riskscore"));

        Host.setValue(view, "number", "R2");
        Host.setValue(view, "name", "Risk two");
        assertTrue(Host.operate(view, "save").isSuccess());
        DynamicObject saved = Store.rows("tctrc_risk_definition").stream().filter(r -> "R2".equals(r.getString("number"))).findFirst().get();
        assertEquals("Risk two", saved.getString("name"));
        assertEquals(2L, saved.getLong("createorg"));
        // The saved header takes its level and its suggestion from the level row.
        assertEquals("1", saved.getString("risklevel"));
        assertEquals("Too high ${V1}", saved.getString("suggestion"));
        assertEquals(2, saved.getDynamicObjectCollection("labelentity").size());
    }

    @Test
    void monthAndDeviationChoicesFollowCalType() {
        FormView view = Host.open(FORM);
        // The default calculation type offers six months and selects '1'. Type '2' cuts that to
        // three and offers five deviation counts with '0' selected; type '1' hides the month and
        // offers thirteen counts.
        assertEquals(6, comboCount(view, "month"));
        assertEquals("1", view.getModel().getValue("month"));
        Host.setValue(view, "caltype", "2");
        assertEquals(3, comboCount(view, "month"));
        assertEquals(5, comboCount(view, "deviatedcount"));
        assertEquals("0", view.getModel().getValue("deviatedcount"));
        Host.setValue(view, "caltype", "1");
        assertEquals(Boolean.FALSE, view.getVisible("month"));
        assertEquals(13, comboCount(view, "deviatedcount"));
    }

    @Test
    void saveChecksDeclarationTypeDraftPurposeAndUniqueNumberAndName() {
        FormView view = Host.open(FORM);
        // Each refused save adds one notice, in this order: no declaration type while issbshow is
        // set; no draft purpose for the version-3 type 20; number R1 already used by definition
        // 50; and name 'Risk one' used by it too.
        Host.setValue(view, "issbshow", true);
        assertFalse(Host.operate(view, "save").isSuccess());
        Host.setValue(view, "sbbtype", List.of(20L));
        assertFalse(Host.operate(view, "save").isSuccess());
        Host.setValue(view, "draftpurpose", "1");
        Host.setValue(view, "number", "R1");
        assertFalse(Host.operate(view, "save").isSuccess());
        Host.setValue(view, "number", "R2");
        Host.setValue(view, "name", "Risk one");
        assertFalse(Host.operate(view, "save").isSuccess());
        assertEquals(List.of("请选择“申报表类型”。", "请选择“底稿用途”。", "编号不能重复。", "名称不能重复"), view.getNotificationTexts());
        assertEquals(1, Store.rows("tctrc_risk_definition").size());

        Host.setValue(view, "name", "Risk two");
        assertTrue(Host.operate(view, "save").isSuccess());
        assertEquals(2, Store.rows("tctrc_risk_definition").size());
        Host.setValue(view, "suggestion", "edited");
        // The second save updates the stored row, so the uniqueness check does not count the
        // definition against itself.
        assertTrue(Host.operate(view, "save").isSuccess(), "a stored definition does not clash with itself");
    }

    @Test
    void presetIsReadOnlyAndCopyIsEditable() {
        FormView preset = Host.openBill(FORM, 50L);
        // A preset definition opens with save disabled and keeps its stored month 3.
        assertEquals(Boolean.FALSE, preset.getEnabled("bar_save"));
        assertEquals("3", preset.getModel().getValue("month"));

        // Opened as a copy of preset values, the form clears preset to '0' and leaves save
        // untouched (null). It also marks elements as chosen in the page cache and keeps month 3
        // under calculation type 2.
        FormView copy = Host.openWithValues(FORM, params("risksource", "copy"),
                params("number", "R1", "name", "Risk one", "preset", "1", "caltype", "2", "month", "3"));
        assertEquals("0", copy.getModel().getValue("preset"));
        assertNull(copy.getEnabled("bar_save"));
        assertEquals("1", copy.getPageCacheValues().get("hasselectele"));
        assertEquals("3", copy.getModel().getValue("month"));
    }
}
