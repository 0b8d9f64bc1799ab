// Stand-in for the platform: the database, one in-memory store per JVM (not a platform API), with its JSON loader.
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    private Store() {
    }

    /**
     * Loads {"entity": [{row}, ...]} keeping given ids, 0 included (rows without one get a new id; a row with a stored
     * id replaces it). References are ids, multi-references arrays of ids, entries arrays of row maps; "yyyy-MM-dd" and
     * "yyyy-MM-dd HH:mm:ss" strings become Dates.
     */
    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json);
        for (String entity : root.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object row : root.getJSONArray(entity)) {
                Map<?, ?> map = (Map<?, ?>) row;
                write(fromMap(type, map), map.get("id") != null);
            }
        }
    }

    /** Removes every stored row. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Copies of the stored rows of an entity (or of the entity a view reads), in insertion order. */
    public static synchronized List<DynamicObject> rows(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> out = new ArrayList<>();
        table(type.getStoreName()).values().forEach(r -> out.add(r.copy(type)));
        return out;
    }

    /** A copy of the stored row with this id (Long, number or numeric text), or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Long key = toId(id);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject row = key == null ? null : table(type.getStoreName()).get(key);
        return row == null ? null : row.copy(type);
    }

    /** A new unique long id. */
    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * Writes an object back (values it holds replace the stored ones); an object without id (or 0) gets a new id,
     * set on the object. Only objects typed by EntityMetadataCache can be saved (query rows cannot).
     */
    public static synchronized long save(DynamicObject obj) {
        return write(obj, false);
    }

    private static long write(DynamicObject obj, boolean keepId) {
        MainEntityType type = obj.getDataEntityType();
        if (type != EntityMetadataCache.getDataEntityType(type.getName())) {
            throw new KDBizException("Only loaded or new objects can be saved, not query rows: " + type.getName());
        }
        long id = obj.getLong("id");
        if (id == 0L && !keepId) {
            id = newId();
            obj.set("id", id);
        }
        bumpIds(id);
        LinkedHashMap<Long, DynamicObject> table = table(type.getStoreName());
        MainEntityType storeType = EntityMetadataCache.getDataEntityType(type.getStoreName());
        table.put(id, obj.toStored(storeType, table.get(id)));
        return id;
    }

    /** Removes the stored row with this id; true when there was one. */
    public static synchronized boolean delete(String entity, Object id) {
        Long key = toId(id);
        return key != null && table(EntityMetadataCache.getDataEntityType(entity).getStoreName()).remove(key) != null;
    }

    /** The stored rows themselves (no copy), for the query helpers. */
    static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(EntityMetadataCache.getDataEntityType(entity).getStoreName()).values());
    }

    private static LinkedHashMap<Long, DynamicObject> table(String storeName) {
        return TABLES.computeIfAbsent(storeName, k -> new LinkedHashMap<>());
    }

    private static void bumpIds(long id) {
        NEXT_ID.accumulateAndGet(id + 1, Math::max);
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null && id.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(id.toString().trim());
        }
        return null;
    }

    private static DynamicObject fromMap(MainEntityType type, Map<?, ?> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) v;
                v = type.getRefTarget(key) != null ? m.get("id") : fromMap(new MainEntityType(key), m);
            } else if (v instanceof Collection) {
                List<Object> items = new ArrayList<>();
                for (Object item : (Collection<?>) v) {
                    if (item instanceof Map) {
                        Map<?, ?> m = (Map<?, ?>) item;
                        item = type.getMulRefTarget(key) != null && !m.containsKey("fbasedataid") ? m.get("id")
                                : fromMap(type.getRowType(key), m);
                    }
                    items.add(item);
                }
                v = items;
            } else if (v instanceof String) {
                v = toDate((String) v);
            }
            obj.set(key, v);
        }
        return obj;
    }

    private static Object toDate(String s) {
        String p = s.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        if (p == null) {
            return s;
        }
        try {
            return new SimpleDateFormat(p).parse(s);
        } catch (ParseException e) {
            return s;
        }
    }
}
