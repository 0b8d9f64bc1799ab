// Stand-in for the sibling module kd.taxc.bdtaxr: tax organisation look-ups.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    private static final String ENTITY_TAX_ORG = "tax_org";

    private TaxcOrgDataServiceHelper() {
    }

    /**
     * The tax organisation rows (id, org, taxpayer, istaxpayer) of the given organisations, read
     * from the store. The result is always successful; its list is empty when nothing matches.
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        List<DynamicObject> taxOrgs = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return TaxResult.success(taxOrgs);
        }
        taxOrgs.addAll(QueryServiceHelper.query(ENTITY_TAX_ORG, "id,org,taxpayer,istaxpayer",
                new QFilter[]{new QFilter("org", "in", orgIds)}));
        return TaxResult.success(taxOrgs);
    }
}
