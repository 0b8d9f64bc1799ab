// Stand-in for the sibling module kd.taxc.bdtaxr: declaration constants.
package kd.taxc.bdtaxr.common.constant;

public class DeclareConstant {

    /**
     * Template version three of a declaration report type; compared with TemplateEnum.getVersion().
     */
    public static final String MODEL_VERSION_THREE = "3";

    private DeclareConstant() {
    }
}
