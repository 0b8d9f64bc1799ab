/*
 * Loads number-type risk definitions from tctrc_risk_number by id as full objects, with the fields
 * id, number, name and element.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Number-type risk definitions (tctrc_risk_number).
 */
public class RiskNumberBusiness {
    private static final String ENTITY_RISK_NUMBER = "tctrc_risk_number";

    /**
     * Loaded definitions, so that the defining element reads as an object.
     */
    public static DynamicObject[] getRiskNumber(Set<Long> ids) {
        QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
        DynamicObject[] risks = BusinessDataServiceHelper.load(ENTITY_RISK_NUMBER, "id,number,name,element", new QFilter[]{filter});
        // A null load result becomes an empty array, so callers can loop over the result without a
        // null check.
        return risks == null ? new DynamicObject[0] : risks;
    }
}
