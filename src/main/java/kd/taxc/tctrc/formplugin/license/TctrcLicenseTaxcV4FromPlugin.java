/*
 * Reuses the shared taxc V4 license form plugin unchanged for this module.
 */
package kd.taxc.tctrc.formplugin.license;

import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;

public class TctrcLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

}
