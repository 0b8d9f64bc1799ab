// Stand-in for the sibling module kd.taxc.bdtaxr: the licence gate of the tax apps; it always refuses.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Licence gate: a form carrying this plugin does not open. No licence can be had here, so the check
 * refuses every organisation, and no key, setting, date or subclass changes that.
 */
public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {

    /**
     * Always refused: isSuccess() is false and getMessage() gives the reason.
     */
    public static TaxResult<Boolean> checkLicense(long orgId) {
        String message = ResManager.loadKDString("当前组织没有税务云产品的有效许可，不能使用此功能。",
                "LicenseTaxcV4FromPlugin_0", "taxc-bdtaxr-formplugin", new Object[0]);
        return new TaxResult<>(false, Boolean.FALSE, message);
    }

    /**
     * Cancels the opening of the form with the refusal message.
     */
    @Override
    public final void preOpenForm(PreOpenFormEventArgs e) {
        TaxResult<Boolean> result = checkLicense(RequestContext.get().getOrgId());
        if (!result.isSuccess()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
        }
    }
}
