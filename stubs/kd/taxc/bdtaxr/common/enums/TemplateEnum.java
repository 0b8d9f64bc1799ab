// Stand-in for the sibling module kd.taxc.bdtaxr: template version of a declaration report type.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The template version stored in declare_report_type.templateversion ("1", "2", "3").
 */
public enum TemplateEnum {
    TEMPLATE_V1("1"),
    TEMPLATE_V2("2"),
    TEMPLATE_V3("3");

    private static final String ENTITY_DECLARE_REPORT_TYPE = "declare_report_type";

    private final String version;

    TemplateEnum(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The template of the declaration report type with that id, read from the store. An unknown id,
     * or a type without a known template version, gives TEMPLATE_V1 (never null).
     */
    public static TemplateEnum getEnumByDeclareType(String declareTypeId) {
        if (declareTypeId == null || declareTypeId.trim().isEmpty()) {
            return TEMPLATE_V1;
        }
        DynamicObject type = QueryServiceHelper.queryOne(ENTITY_DECLARE_REPORT_TYPE, "id,templateversion",
                new QFilter[]{new QFilter("id", "=", declareTypeId.trim())});
        if (type == null) {
            return TEMPLATE_V1;
        }
        String stored = type.getString("templateversion");
        for (TemplateEnum value : values()) {
            if (value.version.equals(stored == null ? null : stored.trim())) {
                return value;
            }
        }
        return TEMPLATE_V1;
    }
}
