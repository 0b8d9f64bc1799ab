package kd.taxc.tctrc.business.element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stored element values per org and period (tctrc_element_result), read-only.
 */
public class ElementResultBusiness {
    private static final String ENTITY_ELEMENT_RESULT = "tctrc_element_result";

    /**
     * The values of these elements for exactly this org and period: at most one row per element.
     * "elementdef" reads back as the element id text.
     */
    public static DynamicObjectCollection queryRiskElementResult(Collection<Long> elementIds, Date startDate, Date endDate,
                                                                 Long orgId, String fields) {
        QFilter filter = new QFilter("elementdef", "in", new ArrayList<>(elementIds))
                .and(new QFilter("org", "=", orgId))
                .and(new QFilter("startdate", "=", startDate))
                .and(new QFilter("enddate", "=", endDate));
        return QueryServiceHelper.query(ENTITY_ELEMENT_RESULT, fields, new QFilter[]{filter});
    }
}
