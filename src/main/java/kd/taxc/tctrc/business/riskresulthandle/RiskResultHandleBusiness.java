package kd.taxc.tctrc.business.riskresulthandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Handle records of risk results (tctrc_risk_result_handle).
 */
public class RiskResultHandleBusiness {
    private static final String ENTITY_RESULT_HANDLE = "tctrc_risk_result_handle";

    /**
     * The user id of the record's handler, or null when there is no such record.
     */
    public static Long getRiskResultHandlerUserId(Long handleId) {
        DynamicObject handle = QueryServiceHelper.queryOne(ENTITY_RESULT_HANDLE, "handler",
                new QFilter[]{new QFilter("id", "=", handleId)});
        return handle == null ? null : handle.getLong("handler");
    }
}
