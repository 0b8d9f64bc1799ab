package kd.taxc.tctrc.business.bos;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Platform users (bos_user).
 */
public class BosUserBusiness {
    private static final String ENTITY_USER = "bos_user";

    /**
     * Read-only user rows (id, name, number, useropenid) matching the filter; empty when none.
     */
    public static DynamicObject[] getUserDataByConditions(QFilter filter) {
        return QueryServiceHelper.query(ENTITY_USER, "id,name,number,useropenid", new QFilter[]{filter})
                .toArray(new DynamicObject[0]);
    }
}
