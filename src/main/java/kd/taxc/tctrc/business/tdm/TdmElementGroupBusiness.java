package kd.taxc.tctrc.business.tdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Element definitions (tctrc_element), read-only: bottom marks an element with no formula,
 * typevalue a rate (percentage) element.
 */
public class TdmElementGroupBusiness {
    private static final String ENTITY_ELEMENT = "tctrc_element";
    private static final String FIELDS = "id,number,name,bottom,typevalue";

    /**
     * The first matching element, or null.
     */
    public static DynamicObject getTdmElementGroupSingleBus(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTITY_ELEMENT, FIELDS, new QFilter[]{filter});
    }

    public static DynamicObject[] getTdmElementGroupDetails(QFilter filter) {
        return QueryServiceHelper.query(ENTITY_ELEMENT, FIELDS, new QFilter[]{filter}).toArray(new DynamicObject[0]);
    }
}
