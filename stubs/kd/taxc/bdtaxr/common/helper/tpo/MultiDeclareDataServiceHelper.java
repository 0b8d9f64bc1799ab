// Stand-in for the sibling module kd.taxc.bdtaxr: declaration report type look-ups.
package kd.taxc.bdtaxr.common.helper.tpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

public class MultiDeclareDataServiceHelper {

    private static final String ENTITY_DECLARE_REPORT_TYPE = "declare_report_type";

    private MultiDeclareDataServiceHelper() {
    }

    /**
     * Maps each declaration report type number to the model version stored on that type. Numbers
     * not in the store, or types without a known model version, are left out. The result is always
     * successful and its map is never null.
     */
    public static TaxResult<Map<String, ModelVersionEnum>> queryModelVersionByTypes(List<String> declareTypeNumbers) {
        Map<String, ModelVersionEnum> versions = new HashMap<>();
        List<String> numbers = new ArrayList<>();
        if (declareTypeNumbers != null) {
            for (String number : declareTypeNumbers) {
                if (number != null && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        if (numbers.isEmpty()) {
            return TaxResult.success(versions);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_DECLARE_REPORT_TYPE, "id,number,modelversion",
                new QFilter[]{new QFilter("number", "in", numbers)});
        for (DynamicObject row : rows) {
            ModelVersionEnum version = ModelVersionEnum.getByCode(row.getString("modelversion"));
            if (version != null) {
                versions.put(row.getString("number"), version);
            }
        }
        return TaxResult.success(versions);
    }
}
