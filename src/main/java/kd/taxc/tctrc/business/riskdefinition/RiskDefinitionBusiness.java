package kd.taxc.tctrc.business.riskdefinition;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Risk definitions, read through the form (entity) of their risk type.
 */
public class RiskDefinitionBusiness {

    /**
     * The loaded definition with its entries, or null when there is none.
     */
    public static DynamicObject getDataById(String formId, Long id) {
        return BusinessDataServiceHelper.loadSingle(id, formId);
    }
}
