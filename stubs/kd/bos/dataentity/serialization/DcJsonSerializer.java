// Stand-in for the platform: map (de)serialization of a FilterCondition: {"FilterRow": [{"FieldName", "CompareType", "Value"}]}.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {

    /**
     * The binder or type list given to either constructor is ignored in this stub, so no entity
     * types are resolved; a row's field name, compare type and value are carried over exactly as
     * given.
     */
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public DcJsonSerializer(Collection<IDataEntityType> types) {
    }

    /**
     * Only a FilterCondition is written, and only the FieldName, CompareType and Value of each
     * row. Any other object gives an empty FilterRow list, and the second argument is ignored.
     */
    public Map<String, Object> serializeToMap(Object condition, Object unused) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Object> rows = new ArrayList<>();
        if (condition instanceof FilterCondition) {
            for (SimpleFilterRow row : ((FilterCondition) condition).getFilterRow()) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("FieldName", row.getFieldName());
                r.put("CompareType", row.getCompareType());
                r.put("Value", row.getValue());
                rows.add(r);
            }
        }
        map.put("FilterRow", rows);
        return map;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object unused) {
        FilterCondition condition = new FilterCondition();
        Object rows = map == null ? null : map.get("FilterRow");
        if (rows instanceof Collection) {
            for (Object o : (Collection<?>) rows) {
                Map<?, ?> r = (Map<?, ?>) o;
                Object field = r.get("FieldName");
                Object cp = r.get("CompareType");
                condition.getFilterRow().add(new SimpleFilterRow(field == null ? null : field.toString(),
                        cp == null ? null : cp.toString(), r.get("Value")));
            }
        }
        return condition;
    }
}
