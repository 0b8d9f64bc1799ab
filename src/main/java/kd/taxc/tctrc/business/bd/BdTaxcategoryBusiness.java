package kd.taxc.tctrc.business.bd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tax categories (bd_taxcategory).
 */
public class BdTaxcategoryBusiness {
    private static final String ENTITY_TAX_CATEGORY = "bd_taxcategory";

    /**
     * The loaded tax category, or null when there is none with this id. Callers put it into a
     * multi-select tax type field.
     */
    public static DynamicObject getBdTaxcategory(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_TAX_CATEGORY);
    }
}
