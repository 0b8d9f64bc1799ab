package kd.taxc.tctrc.business.license;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;

/**
 * The org licence check of the module's operations.
 */
public class TctrcLicenseCheckBusiness {

    /**
     * Asks the licence service about the org and throws its refusal, so the caller's action stops
     * with the message.
     */
    public static void orgLicenseCheck(long orgId) {
        TaxResult<Boolean> result = LicenseTaxcV4FromPlugin.checkLicense(orgId);
        if (result == null || !result.isSuccess() || !Boolean.TRUE.equals(result.getData())) {
            throw new KDBizException(result == null ? "" : result.getMessage());
        }
    }
}
