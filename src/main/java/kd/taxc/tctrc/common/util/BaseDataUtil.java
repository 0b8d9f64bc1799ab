package kd.taxc.tctrc.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;

/**
 * Base data defaults.
 */
public class BaseDataUtil {

    private BaseDataUtil() {
    }

    /**
     * The default organisation id as text: the current organisation when the user may use it, else
     * the first permitted one; null when the user may use none.
     */
    public static Object getDefaultOrg(IFormView view) {
        List<Long> permitted = OrgServiceHelper.getAllOrgEnable(RequestContext.get().getCurrUserId(), "tctrc", null, null);
        long currentOrgId = RequestContext.get().getOrgId();
        if (permitted.contains(currentOrgId)) {
            return String.valueOf(currentOrgId);
        }
        return permitted.isEmpty() ? null : String.valueOf(permitted.get(0));
    }
}
