// Stand-in for the platform: the data entity type of a Java class (its simple name).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return cls::getSimpleName;
    }
}
