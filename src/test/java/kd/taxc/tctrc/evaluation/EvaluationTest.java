/*
 * Drives the evaluation forms through Host: two frames opened with a list of risk codes, the
 * single-risk new evaluation form, and the process form that closes evaluations from a list. Every
 * evaluation belongs to result 100 and user 1. The frames restore an earlier evaluation for the
 * same code, edit it in place when its process state is '1', and otherwise add a row. The state
 * follows from the star and the feedback, and processing moves rows to state '2'.
 */
package kd.taxc.tctrc.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;

/** Evaluating a risk result and processing the evaluations. */
class EvaluationTest extends FormTestBase {
    private static final String EVAL = "tctrc_risk_evaluation_new";

    private static Map<String, Object> frameParams(Object stars, List<Long> numbers) {
        // Frame parameters for result 100, org '1' and data source '1'; numbers lists the risk
        // codes, and with null the submit finds no risk.
        Map<String, Object> p = params("number", numbers, "resultid", 100L, "orgid", "1", "riskname", "Risk", "datasource", "1");
        if (stars != null) {
            p.put("stars", stars);
        }
        return p;
    }

    private static void evaluation(long id, long riskCode, String state, String evaluation, String advice) {
        // Stores one evaluation by user 1 for result 100 and data source '1'; state and evaluation
        // are code values, and the advice goes to feeback.
        data("{'" + EVAL + "': [{'id': " + id + ", 'number': 'E" + id + "', 'creator': 1, 'riskcode': " + riskCode
                + ", 'riskresultfid': 100, 'datasource': '1', 'processstate': '" + state + "', 'evaluation': '"
                + evaluation + "', 'feeback': '" + advice + "'}]}");
    }

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, EVAL);
    }

    private static DynamicObject storedByCode(long riskCode) {
        return Store.rows(EVAL).stream().filter(r -> r.getLong("riskcode") == riskCode).findFirst().orElse(null);
    }

    private static String image(FormView view, String key) {
        return String.valueOf(view.getControlMetadata(key).get("imageKey"));
    }

    @Test
    void evaluationFrameRestoresAndSavesOnePerRiskCode() {
        evaluation(300, 5, "1", "1", "old");
        // Code 5 has a state '1' row, so its advice and star '1' (shown as the normal icon) come
        // back; code 6 has no row.
        FormView view = Host.open("tctrc_evaluation_frame", frameParams("", List.of(5L, 6L)));
        assertEquals("old", view.getModel().getValue("adviceinput"));
        assertEquals("1", view.getModel().getValue("stars"));
        assertTrue(image(view, "normal").endsWith("normal_selected.png"));

        // Happy sets star '0' and swaps the icons, selecting happy and putting normal back to its
        // plain image.
        Host.click(view, "happy");
        assertEquals("0", view.getModel().getValue("stars"));
        assertTrue(image(view, "happy").endsWith("happy_selected.png"));
        assertTrue(image(view, "normal").endsWith("/normal.png"));

        // Submit edits row 300 in place and adds one row for code 6. With advice 'old' still
        // present, the state stays '1'. The new row gets result 100, org 1, user 1, a modify time
        // and an FXPJ number.
        Host.click(view, "btnsubmit");
        assertEquals(2, Store.rows(EVAL).size());
        DynamicObject updated = stored(300);
        assertEquals("0", updated.getString("evaluation"));
        assertEquals("1", updated.getString("processstate"));
        DynamicObject added = storedByCode(6);
        assertEquals("0", added.getString("evaluation"));
        assertEquals(100L, added.getLong("riskresultfid"));
        assertEquals(1L, added.getLong("orgid"));
        assertEquals(1L, added.getLong("creator.id"));
        assertNotNull(added.getDate("modifytime"));
        assertTrue(added.getString("number").startsWith("FXPJ"));
        // The frame returns the star and a submitted flag to its caller, then closes.
        assertEquals(Map.of("starLevel", "0", "submited", Boolean.TRUE), view.getReturnedData().get(0));
        assertTrue(view.isClosed());
    }

    @Test
    void evaluationFrameSubmitChecks() {
        FormView view = Host.open("tctrc_evaluation_frame", frameParams("", null));
        // Three refusals in order: nothing chosen, normal chosen without advice, and advice given
        // with no risk codes; none of them stores a row or closes the frame.
        Host.click(view, "btnsubmit");
        Host.click(view, "normal");
        Host.click(view, "btnsubmit");
        Host.setValue(view, "adviceinput", "unclear");
        Host.click(view, "btnsubmit");
        assertEquals(List.of("请先给出评价和建议再提交。", "请维护意见反馈内容。", "请先选中风险再进行评价。"), view.getNotificationTexts());
        assertTrue(Store.rows(EVAL).isEmpty());
        assertFalse(view.isClosed());
    }

    /** Process state: happy without advice "0", with advice or normal "1"; only state "1" is edited in place, "2" is never restored. */
    @Test
    void evaluationProcessStateRule() {
        evaluation(300, 5, "2", "1", "done");
        // Row 300 is in state '2', so nothing is restored, and a happy submit without advice adds
        // a state '0' row instead of touching row 300.
        FormView first = Host.open("tctrc_evaluation_frame", frameParams("", List.of(5L)));
        assertEquals("", first.getModel().getValue("adviceinput"));
        Host.click(first, "happy");
        Host.click(first, "btnsubmit");
        assertEquals("done", stored(300).getString("feeback"));
        assertEquals(2, Store.rows(EVAL).size());
        long newId = Store.rows(EVAL).stream().mapToLong(r -> r.getLong("id")).filter(id -> id != 300).findFirst().getAsLong();
        assertEquals("0", stored(newId).getString("processstate"));

        // The second frame restores the star from the state '0' row but caches no ids for it, so
        // adding advice creates a third row in state '1'.
        FormView second = Host.open("tctrc_evaluation_frame", frameParams("", List.of(5L)));
        assertEquals("0", second.getModel().getValue("stars"));
        assertNull(second.getPageCacheValues().get("ids"));
        Host.setValue(second, "adviceinput", "more");
        Host.click(second, "btnsubmit");
        assertEquals(3, Store.rows(EVAL).size());
        assertTrue(Store.rows(EVAL).stream().anyMatch(r -> "more".equals(r.getString("feeback")) && "1".equals(r.getString("processstate"))));
    }

    @Test
    void starFrameRestoresStarsAddsPhraseAndSubmits() {
        evaluation(300, 5, "1", "0", "ok");
        // Opened without a stars parameter, the star frame restores star '0' and advice 'ok',
        // showing vectorap_l11 and hiding vectorap11.
        FormView view = Host.open("tctrc_evalution_frame", frameParams(null, List.of(5L)));
        assertEquals("ok", view.getModel().getValue("adviceinput"));
        assertEquals("0", view.getModel().getValue("stars"));
        assertEquals(Boolean.TRUE, view.getVisible("vectorap_l11"));
        assertEquals(Boolean.FALSE, view.getVisible("vectorap11"));

        // vectorap12 sets star '1' and shows vectorap11; labelap2 appends its phrase to the advice
        // text.
        Host.click(view, "vectorap12");
        assertEquals("1", view.getModel().getValue("stars"));
        assertEquals(Boolean.TRUE, view.getVisible("vectorap11"));
        Host.click(view, "labelap2");
        assertEquals("ok不够明确", view.getModel().getValue("adviceinput"));

        // Row 300 is in state '1', so submit rewrites it in place: there is still one row, now
        // with the new star, advice and modify time.
        Host.click(view, "btnsubmit");
        assertEquals(1, Store.rows(EVAL).size());
        assertEquals("1", stored(300).getString("evaluation"));
        assertEquals("ok不够明确", stored(300).getString("feeback"));
        assertNotNull(stored(300).getDate("modifytime"));
        assertEquals(Map.of("starLevel", "1", "submited", Boolean.TRUE), view.getReturnedData().get(0));
        assertTrue(view.isClosed());
    }

    @Test
    void starFrameKeepsPresetStarAndChecksSubmit() {
        // A stars parameter of '1' fixes the star, so clicking vectorap11 leaves it at '1'; with
        // the advice empty, labelap2's phrase becomes the whole text.
        FormView view = Host.open("tctrc_evalution_frame", frameParams("1", null));
        assertEquals("1", view.getModel().getValue("stars"));
        Host.click(view, "vectorap11");
        assertEquals("1", view.getModel().getValue("stars"));
        Host.click(view, "btnsubmit");
        Host.click(view, "labelap2");
        assertEquals("不够明确", view.getModel().getValue("adviceinput"));
        Host.click(view, "btnsubmit");
        assertEquals(List.of("已勾选的评价结果不能变更。", "请维护意见反馈内容。", "请先选中风险再进行评价。"), view.getNotificationTexts());
        assertTrue(Store.rows(EVAL).isEmpty());
    }

    private static FormView openNew(long riskCode, String datasource) {
        // Gives the new evaluation form one risk code in its params and repeats it in the model as
        // numberid and number R<code>.
        return Host.openWithValues("tctrc_new_evalution",
                params("number", riskCode, "resultid", 100L, "orgid", "1", "riskname", "Risk", "datasource", datasource),
                params("numberid", String.valueOf(riskCode), "number", "R" + riskCode));
    }

    @Test
    void newEvaluationRestoresEditsAndShowsProcessedReadOnly() {
        evaluation(300, 5, "1", "1", "old");
        FormView view = openNew(5, "1");
        assertEquals("old", view.getModel().getValue("adviceinput"));
        assertEquals("1", view.getModel().getValue("stars"));
        // flexpanelap29 stays hidden while the evaluation is unprocessed.
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap29"));
        // With vectorap11 picked and the advice cleared, submit edits row 300 and derives the
        // state again: star '0' without feedback gives state '0'.
        Host.click(view, "vectorap11");
        Host.setValue(view, "adviceinput", "");
        Host.click(view, "btnsubmit");
        assertEquals(List.of("评价成功。"), view.getNotificationTexts());
        assertEquals(1, Store.rows(EVAL).size());
        assertEquals("0", stored(300).getString("evaluation"));
        // the edit derives the process state again: one star without feedback
        assertEquals("0", stored(300).getString("processstate"));

        // A state '2' row with a process result opens read-only: flexpanelap29 is visible,
        // buttontool is hidden, and the stored process content is loaded.
        data("{'" + EVAL + "': [{'id': 301, 'creator': 1, 'riskcode': 7, 'riskresultfid': 100, 'processstate': '2',"
                + " 'evaluation': '0', 'processresult': '1', 'processcontent': 'no'}]}");
        FormView processed = openNew(7, "1");
        assertEquals(Boolean.TRUE, processed.getVisible("flexpanelap29"));
        assertEquals(Boolean.FALSE, processed.getVisible("buttontool"));
        assertEquals("no", processed.getModel().getValue("processcontent"));
    }

    /** Duplicate guard: one evaluation per user, result and data source; a first one is saved and then edited. */
    @Test
    void newEvaluationRefusesDuplicate() {
        // Row 300 already holds this user's evaluation of result 100 under data source '1', so
        // code 5 with the same source is refused although the code differs.
        evaluation(300, 6, "1", "1", "old");
        FormView refused = openNew(5, "1");
        Host.click(refused, "vectorap11");
        Host.click(refused, "btnsubmit");
        assertEquals(List.of("当前用户已提交一条风险评价，无需重复提交。"), refused.getNotificationTexts());
        assertEquals(1, Store.rows(EVAL).size());

        // Under data source '2', the first submit adds a state '0' row and caches its id in 'ids',
        // so the next submit edits that row instead of adding one.
        FormView first = openNew(5, "2");
        Host.click(first, "vectorap11");
        Host.click(first, "btnsubmit");
        DynamicObject saved = storedByCode(5);
        assertEquals("0", saved.getString("processstate"));
        assertEquals("2", saved.getString("datasource"));
        assertEquals(String.valueOf(saved.getLong("id")), first.getPageCacheValues().get("ids"));
        Host.click(first, "btnsubmit");
        assertEquals(2, Store.rows(EVAL).size());
        assertEquals(List.of("评价成功。", "评价成功。"), first.getNotificationTexts());
    }

    @Test
    void processEvaluationsChecksAndSavesEveryId() {
        evaluation(300, 5, "1", "1", "a");
        evaluation(301, 6, "1", "1", "b");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(EVAL);
        FormView parent = Host.open(list, null);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tctrc_evaluation_process");
        param.setCustomParams(params("ids", List.of("300", "301")));
        // The process form is opened with the evaluation list as its parent; the closing
        // assertions check that this list is refreshed.
        FormView view = Host.open(param, parent);

        // An empty process result, and then result '1' without content, are refused in that order
        // and leave row 300 in state '1'.
        Host.click(view, "btnok");
        Host.setValue(view, "processresult", "1");
        Host.click(view, "btnok");
        assertEquals(List.of("处理结果不能为空。", "处理结果选择未采纳时，请填写处理说明。"), view.getNotificationTexts());
        assertEquals("1", stored(300).getString("processstate"));

        Host.setValue(view, "processcontent", "not adopted");
        Host.click(view, "btnok");
        // One confirm writes every listed id: state '2', the result and content, user 1 as dealer,
        // and a deal date.
        for (long id : new long[] {300, 301}) {
            DynamicObject row = stored(id);
            assertEquals("2", row.getString("processstate"));
            assertEquals("1", row.getString("processresult"));
            assertEquals("not adopted", row.getString("processcontent"));
            assertEquals(1L, row.getLong("dealingrid.id"));
            assertNotNull(row.getDate("dealdate"));
        }
        assertEquals(Map.of("submited", Boolean.TRUE), view.getReturnedData().get(0));
        assertTrue(view.isClosed());
        // After closing, the parent list shows the new states and has received a form action from
        // the process form.
        assertEquals(List.of("2", "2"), parent.getList().getRows().stream().map(r -> r.getString("processstate")).toList());
        assertTrue(view.getSentFormActions().contains(parent));
    }
}
