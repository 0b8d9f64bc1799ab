package kd.taxc.tctrc.common.element;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Element definitions (tctrc_element) for the calculation.
 */
public class ElementSqlService {
    private static final String ENTITY_ELEMENT = "tctrc_element";

    /**
     * All enabled elements keyed by element number (query rows: id, number, name, formula, bottom,
     * typevalue, description). Never null.
     */
    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObjectCollection elements = QueryServiceHelper.query(ENTITY_ELEMENT,
                "id,number,name,formula,bottom,typevalue,description", new QFilter[]{filter});
        Map<String, DynamicObject> map = new HashMap<>(elements.size());
        for (DynamicObject element : elements) {
            map.put(element.getString("number"), element);
        }
        return map;
    }
}
