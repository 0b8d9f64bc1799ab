// Stand-in for the sibling module kd.taxc.bdtaxr: model version of a declaration report type.
package kd.taxc.bdtaxr.common.enums.tpo;

/**
 * The model version stored in declare_report_type.modelversion ("MODEL1", "MODEL2", "MODEL3").
 */
public enum ModelVersionEnum {
    MODEL1,
    MODEL2,
    MODEL3;

    /**
     * The version named by the stored text, ignoring case and surrounding blanks; null when unknown.
     */
    public static ModelVersionEnum getByCode(String code) {
        if (code == null) {
            return null;
        }
        for (ModelVersionEnum value : values()) {
            if (value.name().equalsIgnoreCase(code.trim())) {
                return value;
            }
        }
        return null;
    }
}
