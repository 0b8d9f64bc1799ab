// Stand-in for the platform: deletes the stored objects that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;

public class DeleteServiceHelper {

    /** Deletes every object of the entity matching all filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject row : rows) {
            Store.delete(entity, row.getPkValue());
        }
        return rows.length;
    }
}
