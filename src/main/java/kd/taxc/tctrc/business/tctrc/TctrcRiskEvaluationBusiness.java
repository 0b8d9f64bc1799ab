package kd.taxc.tctrc.business.tctrc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Risk evaluations (tctrc_risk_evaluation_new).
 */
public class TctrcRiskEvaluationBusiness {
    private static final String ENTITY_EVALUATION = "tctrc_risk_evaluation_new";
    private static final String FIELDS = "id,number,orgid,feeback,evaluation,processstate,processresult,processcontent,"
            + "datasource,riskcode,riskname,modifytime,riskresultfid";

    /**
     * The full loaded evaluation, which callers change and save; null when there is none.
     */
    public static DynamicObject getTctrcRiskEvaluationBusSin(String id) {
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(id), ENTITY_EVALUATION);
    }

    /**
     * Read-only rows matching the filter.
     */
    public static DynamicObjectCollection getTctrcRiskEvaluation3(QFilter filter) {
        return QueryServiceHelper.query(ENTITY_EVALUATION, FIELDS, new QFilter[]{filter});
    }

    /**
     * The first matching read-only row, or null.
     */
    public static DynamicObject getTctrcRiskEvaluationQue(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTITY_EVALUATION, FIELDS, new QFilter[]{filter});
    }

    /**
     * The first matching read-only row (id only), or null: used to test whether one exists.
     */
    public static DynamicObject getTctrcRiskEvaluationBusSin2(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTITY_EVALUATION, "id", new QFilter[]{filter});
    }

    /**
     * The first matching read-only row with these fields, or null.
     */
    public static DynamicObject getOneRiskEvaluation(QFilter[] filters, String fields) {
        return QueryServiceHelper.queryOne(ENTITY_EVALUATION, fields, filters);
    }
}
