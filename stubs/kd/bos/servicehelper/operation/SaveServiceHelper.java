// Stand-in for the platform: writes objects back to the store (new ones get a generated id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
