// Stand-in for the platform: loads full, changeable copies of stored objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The stored object with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.find(entity, pk);
    }

    /** The first object matching every filter, or null. The whole object is loaded whatever the fields. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Every object matching every filter (null filters are skipped). The whole objects are loaded. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : Store.stored(entity)) {
            DynamicObject row = stored.copy(type);
            if (matches(row, filters)) {
                out.add(row);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The stored objects with these primary keys, in that order; missing ones are skipped. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.find(type.getName(), pk);
            if (row != null) {
                out.add(row);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** A new empty object of the entity (no id until saved). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
