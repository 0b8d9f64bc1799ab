package kd.taxc.tctrc.business.riskresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Risk run results (tctrc_risk_run_result).
 */
public class RiskResultBusiness {
    private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";

    /**
     * The full loaded result, which callers change and save; null when there is none.
     */
    public static DynamicObject getDataById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_RUN_RESULT);
    }

    /**
     * The loaded result with these fields; null when there is none.
     */
    public static DynamicObject getDataById(long id, String fields) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_RUN_RESULT, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * A read-only row keyed by the selected paths (e.g. "risk.id"); null when there is none.
     */
    public static DynamicObject queryDataById(long id, String fields) {
        return QueryServiceHelper.queryOne(ENTITY_RUN_RESULT, fields, new QFilter[]{new QFilter("id", "=", id)});
    }
}
