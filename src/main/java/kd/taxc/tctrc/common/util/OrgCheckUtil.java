package kd.taxc.tctrc.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;

/**
 * Organisation permission check before an action runs on an organisation's data.
 */
public class OrgCheckUtil {

    private OrgCheckUtil() {
    }

    /**
     * True means stop: the organisation is missing or is not among the current user's permitted
     * organisations. The reason is then shown on the view.
     */
    public static boolean checkById(IFormView view, String orgId, String appId, String entityNumber) {
        if (!StringUtil.isNumeric(orgId)) {
            showMessage(view, ResManager.loadKDString("组织为空，不能操作。", "OrgCheckUtil_0", "taxc-tctrc-common"));
            return true;
        }
        List<Long> permitted = OrgServiceHelper.getAllOrgEnable(RequestContext.get().getCurrUserId(), appId, entityNumber, null);
        if (!permitted.contains(Long.parseLong(orgId))) {
            showMessage(view, ResManager.loadKDString("当前用户没有该组织的权限，不能操作。", "OrgCheckUtil_1", "taxc-tctrc-common"));
            return true;
        }
        return false;
    }

    private static void showMessage(IFormView view, String message) {
        if (view != null) {
            view.showErrorNotification(message);
        }
    }
}
