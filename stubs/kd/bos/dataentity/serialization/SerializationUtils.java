// Stand-in for the platform: JSON (de)serialization with fastjson; a DynamicObject is written as a map of its values.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o));
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return json == null ? null : JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return json == null ? null : JSON.parseArray(json, cls);
    }

    /** DynamicObjects (also inside collections, arrays and maps) become maps; references give their ids. */
    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : d.keys()) {
                Object v = d.getDataEntityType().getRefTarget(key) != null ? d.getPathValues(key).get(0) : d.get(key);
                map.put(key, plain(v));
            }
            return map;
        }
        if (o instanceof Collection || o instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : o instanceof Object[] ? List.of((Object[]) o) : (Collection<?>) o) {
                list.add(plain(item));
            }
            return list;
        }
        if (o instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return o;
    }
}
