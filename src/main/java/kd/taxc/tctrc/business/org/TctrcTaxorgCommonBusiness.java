package kd.taxc.tctrc.business.org;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The tax orgs the current user may use: tax_org rows whose org is among the user's permitted
 * orgs (perm_userorg). Ids are org (bos_org) ids.
 */
public class TctrcTaxorgCommonBusiness {
    private static final String ENTITY_USER_ORG = "perm_userorg";
    private static final String ENTITY_TAX_ORG = "tax_org";

    public static TaxResult<List<Long>> getAllOrg() {
        return TaxResult.success(queryPermittedTaxOrgIds(false));
    }

    /**
     * Whether the org is a tax org the current user may use. Never null.
     */
    public static TaxResult<Boolean> isOrg(long orgId) {
        return TaxResult.success(queryPermittedTaxOrgIds(false).contains(orgId));
    }

    /**
     * The permitted tax orgs that are taxpayers (istaxpayer "1").
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm() {
        return queryPermittedTaxOrgIds(true);
    }

    /**
     * Limits an org F7 to the permitted tax orgs ("id = 0" when there are none). The caller passes
     * null and "1"; neither changes the filter.
     */
    public static void fseven(BeforeF7SelectEvent evt, List<Long> orgIds, String flag) {
        List<Long> permitted = queryPermittedTaxOrgIds(false);
        QFilter filter = permitted.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("id", "in", permitted);
        evt.getCustomQFilters().add(filter);
    }

    private static List<Long> queryPermittedTaxOrgIds(boolean taxpayerOnly) {
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        List<Long> userOrgIds = QueryServiceHelper.query(ENTITY_USER_ORG, "org.id", new QFilter[]{userFilter})
                .stream().map(p -> p.getLong("org.id")).distinct().collect(Collectors.toList());
        if (userOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter taxOrgFilter = new QFilter("org", "in", userOrgIds);
        if (taxpayerOnly) {
            taxOrgFilter.and(new QFilter("istaxpayer", "=", "1"));
        }
        return QueryServiceHelper.query(ENTITY_TAX_ORG, "org.id", new QFilter[]{taxOrgFilter})
                .stream().map(p -> p.getLong("org.id")).distinct().collect(Collectors.toList());
    }
}
