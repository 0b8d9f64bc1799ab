/*
 * Runs the risk result detail pages in the test host against the rows seeded by DATA. The tests
 * check what the page shows, how the status and the level choose the visible labels and buttons,
 * how recalculation rewrites result 500 and logs it, and which forms each page action opens. Each
 * test loads DATA first with data(...) and may then overlay single fields of existing rows with a
 * second data(...) call, so the overlay has to come after DATA. The open and result helpers are
 * static and are also imported by the verify tests. open always targets result 500, and result
 * reads that row back from the store after an operation.
 */
package kd.taxc.tctrc.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.Store;
import kd.taxc.tctrc.FormTestBase;

/** The result page, recalculation and the actions from the result page (AbstractRiskResultDetailPlugin). */
public class RiskResultPageTest extends FormTestBase {
    /** E001 / E002 as formula JSON. */
    public static final String F = "[{\\'type\\':\\'1\\',\\'code\\':\\'E001\\'},{\\'type\\':\\'2\\',\\'name\\':\\'/\\'},"
            + "{\\'type\\':\\'1\\',\\'code\\':\\'E002\\'}]";
    /**
     * User 1 may use org 1. Number risk 100 (R001) = E001 / E002 (= element E003); in January 2024 E001 is 80,
     * E002 100, E003 0.8. Bands around 0.9: offset below -0.05 high (1), from -0.05 none (0). Result 500 of
     * January is high and waiting; handle records 700 (of 500) and 701 (of another result).
     */
    public static final String DATA = "{'bos_user':[{'id':1,'name':'Ann'},{'id':2,'name':'Bob'}],'bos_org':[{'id':1,'name':'Org One'}],"
            + "'perm_userorg':[{'id':1,'user':1,'org':1}],'bd_taxcategory':[{'id':1,'name':'VAT'},{'id':2,'name':'CIT'}],"
            + "'tctrc_risk_level':[{'id':0,'name':'None','defaultscore':'0'},{'id':1,'name':'High','defaultscore':'90'},"
            + "{'id':2,'name':'Mid','defaultscore':'60'},{'id':4,'name':'Error','defaultscore':'0'}],'tctb_label_group':[{'id':1,'name':'Revenue'}],"
            + "'tctrc_element':[{'id':11,'number':'E001','name':'Sales','formula':'[]','bottom':true,'enable':'1'},"
            + "{'id':12,'number':'E002','name':'Total','formula':'[]','bottom':true,'enable':'1'},"
            + "{'id':13,'number':'E003','name':'Ratio','formula':'" + F + "','bottom':false,'enable':'1'}],"
            + "'tctrc_element_result':[{'id':21,'elementdef':11,'org':1,'startdate':'2024-01-01','enddate':'2024-01-31','value':'80'},"
            + "{'id':22,'elementdef':12,'org':1,'startdate':'2024-01-01','enddate':'2024-01-31','value':'100'},"
            + "{'id':23,'elementdef':13,'org':1,'startdate':'2024-01-01','enddate':'2024-01-31','value':'0.8'}],"
            + "'tctrc_risk_definition':[{'id':100,'number':'R001','name':'Low sales','risktype':'1','enable':'1','caltype':'1','bmvalue':0.9,"
            + "'resultshow':'1','element':13,'taxtypemul':[1,2],'modifytime':'2024-01-01 00:00:00','json':'" + F + "',"
            + "'labelentity':[{'id':1001,'labelid':1}],"
            + "'policies':[{'id':1101,'policiesname':'VAT art. 1','policiesurl':'https://x.org/vat','policyarticles':'Declare monthly.'}],"
            + "'entryentity':[{'id':1201,'itemid':'0','bmvalue1':'0.9','offset':'1','benchmarking1':'1','range':'-∞','rangemax':'-0.05',"
            + "'minborder':'1','maxborder':'1','rlevel':1},{'id':1202,'itemid':'0','bmvalue1':'0.9','offset':'1','benchmarking1':'1',"
            + "'range':'-0.05','rangemax':'+∞','minborder':'2','maxborder':'2','rlevel':0}],"
            + "'risklevelentryentity':[{'id':1301,'rlevel':1,'explain':'Sales ${E001} of ${E002}.','riskscore':'95'}]}],"
            + "'tctrc_risk_run_result':[{'id':500,'risk':100,'runorg':1,'assignorg':1,'plannumber':'P1','rlevel':1,'status':'0',"
            + "'result':'0.8','startdate':'2024-01-01','enddate':'2024-01-31','caltype':'1','runtime':'2024-02-15 10:00:00',"
            + "'datestring':'2024-01','riskdesc':'Too low.'}],"
            + "'tctrc_risk_result_handle':[{'id':700,'resultid':500,'result':'2'},{'id':701,'resultid':501,'result':'2'}]}";

    /**
     * Passes resultid 500, the only run result in DATA, so every page opened here shows that
     * result and its risk 100, whatever form id is given.
     */
    public static FormView open(String formId) {
        return Host.open(formId, params("resultid", 500L));
    }

    /**
     * Reads the stored row rather than the page model, so assertions see what an operation
     * actually wrote.
     */
    public static DynamicObject result() {
        return Store.find("tctrc_risk_run_result", 500L);
    }

    /**
     * Checks each key on its own and passes the key as the failure message. shown is a boxed
     * Boolean because getVisible can yield null for a control whose visibility was never set.
     */
    private static void assertShown(FormView view, Boolean shown, String... keys) {
        for (String key : keys) {
            assertEquals(shown, view.getVisible(key), key);
        }
    }

    @Test
    void resultPageShowsTheResult() {
        data(DATA);
        // Overlays only risktype on risk 100; its name, number, tax types, policies and labels
        // stay as DATA set them.
        data("{'tctrc_risk_definition':[{'id':100,'risktype':'2'}]}");
        FormView page = open("tctrc_risk_result_sample");
        DynamicObject m = page.getModel().getDataEntity();
        // risklevel is a fixed text for level 1, not the level row's name High. taxtypename joins
        // the names of taxtypemul 1 and 2 with a semicolon in that order. mofifytime carries the
        // result's runtime, not the risk's modifytime.
        assertEquals(List.of("Low sales", "Org One", "2024-01", "高风险", "VAT;CIT", "R001", "月度", "2024-02-15 10:00:00", "Too low."),
                List.of(m.getString("riskname"), m.getString("orgname"), m.getString("period"), m.getString("risklevel"),
                        m.getString("taxtypename"), m.getString("number"), m.getString("calcycle"), m.getString("mofifytime"),
                        m.getString("riskdescall")));
        assertEquals("VAT art. 1", page.getModel().getValue("policiesname", 0));
        assertEquals("Declare monthly.", page.getModel().getValue("policyarticles", 0));
        // The risk image key follows result level 1.
        assertEquals("/kingdee/taxc/images/pc/riskresult/highrisk.png", page.getControlMetadata("riskimage").get("imageKey"));
        assertEquals("/kingdee/taxc/images/pc/riskresult/company_3.png", page.getControlMetadata("orgimg").get("imageKey"));
        // Labels are added to flexpanelap1 while the page loads, one per labelentity row of the
        // risk; DATA has one, for label group 1.
        List<Map<String, Object>> labels = ((Container) page.getControl("flexpanelap1")).getAddedControls();
        assertEquals(1, labels.size());
        assertEquals("Revenue", labels.get(0).get("text"));
        // Status 0 at level 1 shows the waiting label together with the recalculate, handle and
        // transmit buttons.
        assertShown(page, true, "waitstatus", "recal", "handle", "transmit");
        assertShown(page, false, "handled", "transmitting", "undo");
        // Nothing sets the evaluate control for this result, so its visibility reads as null
        // rather than false.
        assertNull(page.getVisible("evaluate"));
        // The handle record list keeps only records whose resultid is 500; record 701 belongs to
        // result 501 and is left out.
        assertEquals(List.of(700L), page.getList().getRowIds());
    }

    @Test
    void statusLabelsAndButtonsFollowStatusAndLevel() {
        data(DATA);
        // Status 1 together with an evaluation row by user 1 for risk 100 and result 500; on this
        // page evaluate is hidden along with the other action buttons.
        data("{'tctrc_risk_run_result':[{'id':500,'status':'1'}],'tctrc_risk_evaluation_new':"
                + "[{'id':900,'creator':1,'riskcode':100,'riskresultfid':500,'processstate':'2'}]}");
        FormView handled = open("tctrc_risk_result_verify");
        assertShown(handled, false, "waitstatus", "transmitting", "recal", "handle", "transmit", "evaluate");
        assertShown(handled, true, "undo");

        // Status 2 keeps undo and recalculate visible next to the transmitting label.
        data("{'tctrc_risk_run_result':[{'id':500,'status':'2'}]}");
        FormView transmitting = open("tctrc_risk_result_verify");
        assertShown(transmitting, true, "transmitting", "undo", "recal");
        assertShown(transmitting, false, "waitstatus", "handled");

        // Level 4 is the error level. Even at status 0 the page shows the error text in place of a
        // level name, and recal is the only checked control left visible.
        data("{'tctrc_risk_run_result':[{'id':500,'status':'0','rlevel':4}]}");
        FormView error = open("tctrc_risk_result_verify");
        assertEquals("计算出错", error.getModel().getValue("risklevel"));
        assertShown(error, false, "waitstatus", "handled", "transmitting", "handle", "transmit", "undo");
        assertShown(error, true, "recal");
    }

    @Test
    void recalculateWorksTheResultOutAgain() {
        data(DATA);
        // Starting from stale values (result 0.5, level 0, status 1, description old) means each
        // assertion after recal proves that the value was rewritten.
        data("{'tctrc_risk_run_result':[{'id':500,'result':'0.5','rlevel':0,'status':'1','riskdesc':'old','riskscore':'0'}]}");
        FormView page = open("tctrc_risk_result_number");
        // Recalculation works E001 / E002 from January's element results: 80 / 100 = 0.8. The
        // offset 0.8 - 0.9 = -0.1 lies below -0.05, so the level is 1, with score 95 from that
        // level's row. The explain template fills ${E001} and ${E002} with 80 and 100.
        Host.operate(page, "recal");

        DynamicObject r = result();
        // Status returns to 0, dealresult becomes 1, and lastupdateby is the current user 1.
        assertEquals(List.of("0.8", "1", "95", "Sales 80 of 100.", "0", "1", "2024-01", "1"),
                List.of(r.getString("result"), r.getString("rlevel.id"), r.getString("riskscore"), r.getString("riskdesc"),
                        r.getString("status"), r.getString("dealresult"), r.getString("datestring"), r.getString("lastupdateby.id")));
        assertEquals(List.of(false, false), List.of(r.getBoolean("isdenominatorzero"), r.getBoolean("isemptyfield")));
        // The single log row keeps the new level 1 as result and the previous result 0.5 as
        // riskresult, under type rgcl, for result 500 and handler 1.
        List<DynamicObject> log = Store.rows("tctrc_handle_entity");
        assertEquals(1, log.size());
        assertEquals(List.of("1", "0.5", "rgcl", "500", "1"), List.of(log.get(0).getString("result"),
                log.get(0).getString("riskresult"), log.get(0).getString("type"), log.get(0).getString("resultid"),
                log.get(0).getString("handler.id")));
        // the page reopens on the new values
        assertEquals("0.8000", String.valueOf(page.getShownForm("tctrc_risk_result_number").getModel().getValue("resultvalue")));
    }

    @Test
    void recalculateIsRefusedWithoutOrgRightOrForADisabledRisk() {
        data(DATA);
        // User 2 has no perm_userorg row for org 1, so recal is refused with a notification and
        // nothing is logged.
        RequestContext.get().setUserId(2L);
        FormView page = open("tctrc_risk_result_number");
        Host.operate(page, "recal");
        assertTrue(page.getNotificationTexts().contains("当前用户没有该组织的权限，不能操作。"), page.getNotificationTexts().toString());
        assertTrue(Store.rows("tctrc_handle_entity").isEmpty());

        RequestContext.get().setUserId(1L);
        // Back as user 1, who may use org 1, a disabled risk is refused as well, and the stale
        // result 0.5 stays in the store.
        data("{'tctrc_risk_definition':[{'id':100,'enable':'0'}],'tctrc_risk_run_result':[{'id':500,'result':'0.5'}]}");
        page = open("tctrc_risk_result_number");
        Host.operate(page, "recal");
        assertTrue(page.getNotificationTexts().contains("风险已被禁用，不能重新计算。"));
        assertEquals("0.5", result().getString("result"));
    }

    @Test
    void pageActionsOpenTheirForms() {
        data(DATA);
        FormView page = open("tctrc_risk_result_number");
        Host.operate(page, "handle");
        // isHigherStandardValue is -1 because 0.8 lies below the benchmark 0.9. riskResult passes
        // the stored result text unchanged.
        assertEquals(Map.of("resultid", 500L, "riskId", 100L, "riskType", "1", "riskResult", "0.8", "isHigherStandardValue", "-1"),
                page.getShownForm("tctrc_risk_result_handle").getFormShowParameter().getCustomParams());
        Host.operate(page, "transmit");
        // transmit passes the result text as json and the org id as a string, and repeats the -1
        // comparison as numriskresulttype.
        assertEquals(Map.of("resultid", 500L, "json", "0.8", "runorg", "1", "numriskresulttype", "-1"),
                page.getShownForm("tctrc_handle_transmit").getFormShowParameter().getCustomParams());
        Host.operate(page, "handleresultlist");
        // The handle result list shows only record 700 of result 500.
        assertEquals(List.of(700L), page.getShownForm("tctrc_handle_result_list").getList().getRowIds());
        Host.operate(page, "evaluate");
        Map<String, Object> evaluation = page.getShownForm("tctrc_evaluation_frame").getFormShowParameter().getCustomParams();
        // number is a list holding the one risk id, datasource and orgid are strings, and stars is
        // empty because the data has no evaluation row. user is the current user 1.
        assertEquals(List.of(List.of(100L), "1", "1", "Low sales", "", 1L), List.of(evaluation.get("number"),
                evaluation.get("datasource"), evaluation.get("orgid"), evaluation.get("riskname"), evaluation.get("stars"), evaluation.get("user")));

        // policydetail captions the dialog with a prefix followed by the first policy's name and
        // passes that policy's articles as msg.
        Host.click(page, "policydetail");
        FormView policy = page.getShownForm("tctrc_policy_dialog");
        assertEquals(List.of("依据VAT art. 1", "Declare monthly."),
                List.of(policy.getFormShowParameter().getCaption(), policy.getFormShowParameter().getCustomParam("msg")));
        // labelaptitle reuses the same dialog form, with its own caption and the result's riskdesc
        // as msg.
        Host.click(page, "labelaptitle");
        policy = page.getShownForm("tctrc_policy_dialog");
        assertEquals(List.of("风险提示", "Too low."),
                List.of(policy.getFormShowParameter().getCaption(), policy.getFormShowParameter().getCustomParam("msg")));
        // Clicking the policy name in the policies entry opens the policiesurl of that row.
        Host.entryHyperLinkClick(page, "policies", "policiesname", 0);
        assertEquals(List.of("https://x.org/vat"), page.getUrls());
    }

    @Test
    void undoResetsTheStatusAndOnlyTheTransmitteeMayHandle() {
        data(DATA);
        data("{'tctrc_risk_run_result':[{'id':500,'status':'1'}]}");
        FormView page = open("tctrc_risk_result_number");
        Host.operate(page, "undo");
        // Answering No leaves status 1 untouched.
        Host.confirm(page, MessageBoxResult.No);
        assertEquals("1", result().getString("status"));
        Host.operate(page, "undo");
        // Yes resets the status to 0 and appends a third handle record after 700 and 701: result
        // 4, type rgcl, the stored result 0.8 and handler 1.
        Host.confirm(page, MessageBoxResult.Yes);
        assertEquals("0", result().getString("status"));
        List<DynamicObject> records = Store.rows("tctrc_risk_result_handle");
        assertEquals(3, records.size());
        DynamicObject cancel = records.get(2);
        assertEquals(List.of("500", "4", "rgcl", "0.8", "1"), List.of(cancel.getString("resultid"), cancel.getString("result"),
                cancel.getString("handletype"), cancel.getString("riskresult"), cancel.getString("handler.id")));
        // The result is waiting again, so a further undo is refused with a notification.
        Host.operate(page, "undo");
        assertTrue(page.getNotificationTexts().contains("“待处理”状态的风险结果不能取消处理。"));

        // Transmitted (status 2) to user 2. User 1 gets a refusal and no handle form, while user 2
        // gets the form for result 500.
        data("{'tctrc_risk_run_result':[{'id':500,'status':'2','transmit':2}]}");
        page = open("tctrc_risk_result_number");
        Host.operate(page, "handle");
        assertNull(page.getShownForm("tctrc_risk_result_handle"));
        assertTrue(page.getNotificationTexts().get(0).startsWith("“转交中”状态的风险结果不能被其他人录入处理指引"));
        RequestContext.get().setUserId(2L);
        page = open("tctrc_risk_result_number");
        Host.operate(page, "handle");
        assertEquals(500L, page.getShownForm("tctrc_risk_result_handle").getFormShowParameter().getCustomParam("resultid"));
    }
}
