// Stand-in for the platform: the filter columns of an entity (declared fields, their name/number/id, and stored plain fields).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.Store;

public class EntityTypeUtil {

    /** One map per field: {"fieldName": name, "caption": name}. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        for (String ref : type.getRefs().keySet()) {
            names.add(ref);
            names.add(ref + ".id");
            names.add(ref + ".name");
            names.add(ref + ".number");
        }
        for (String mulRef : type.getMulRefs().keySet()) {
            names.add(mulRef + ".fbasedataid");
            names.add(mulRef + ".fbasedataid.name");
            names.add(mulRef + ".fbasedataid.number");
        }
        for (DynamicObject row : Store.rows(type.getName())) {
            for (String key : row.keys()) {
                if (!(row.get(key) instanceof DynamicObjectCollection) && !type.getRefs().containsKey(key)) {
                    names.add(key);
                }
            }
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String name : names) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", name);
            column.put("caption", name);
            columns.add(column);
        }
        return columns;
    }
}
