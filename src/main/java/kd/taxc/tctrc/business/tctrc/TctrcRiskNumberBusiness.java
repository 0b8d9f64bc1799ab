package kd.taxc.tctrc.business.tctrc;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Number-type risk definitions (tctrc_risk_number), read-only.
 */
public class TctrcRiskNumberBusiness {
    private static final String ENTITY_RISK_NUMBER = "tctrc_risk_number";

    /**
     * Rows matching the filter; callers test for duplicate numbers and names.
     */
    public static DynamicObjectCollection getTctrcRiskNumber(QFilter filter) {
        return QueryServiceHelper.query(ENTITY_RISK_NUMBER, "id,number,name", new QFilter[]{filter});
    }
}
