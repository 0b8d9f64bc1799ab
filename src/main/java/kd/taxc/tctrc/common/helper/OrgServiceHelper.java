package kd.taxc.tctrc.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The organisations a user may use in this module: the user's rows of perm_userorg.
 */
public class OrgServiceHelper {

    private static final String ENTITY_PERM_USER_ORG = "perm_userorg";

    private OrgServiceHelper() {
    }

    /**
     * The ids of the organisations the user is permitted to use, in store order, without
     * duplicates. Permissions are granted per user for the whole module, so appId, entityNumber and
     * permItemId do not narrow the list. Never null.
     */
    public static List<Long> getAllOrgEnable(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_PERM_USER_ORG, "org.id",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            long orgId = row.getLong("org.id");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * Limits an organisation F7 to the current user's permitted organisations.
     */
    public static void orgAddBeforeF7SelectListener(BeforeF7SelectEvent evt) {
        List<Long> orgIds = getAllOrgEnable(RequestContext.get().getCurrUserId(), "tctrc", null, null);
        evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
    }
}
