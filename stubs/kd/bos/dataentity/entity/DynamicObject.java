// Stand-in for the platform: a data entity, a map of values typed by its MainEntityType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.Store;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The keys that hold a value (stand-in helper for the store and the host). */
    public Collection<String> keys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * Sets a value under the key as given. A reference keeps a DynamicObject, or an id (numeric text becomes a Long);
     * a multilingual field's text becomes an OrmLocaleValue (getString gives the text back);
     * a multi-reference given a collection of target objects or ids is turned into rows with "fbasedataid".
     */
    public void set(String key, Object value) {
        if ("id".equals(key) || type.getRefTarget(key) != null) {
            value = normalizeId(value);
        } else if (type.isMultiLang(key) && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        } else if (type.getMulRefTarget(key) != null && value != null) {
            value = toMulRefRows(key, value);
        } else if (value instanceof Collection && !(value instanceof DynamicObjectCollection)
                && ((Collection<?>) value).stream().allMatch(v -> v instanceof DynamicObject)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getRowType(key));
            ((Collection<?>) value).forEach(v -> rows.add((DynamicObject) v));
            value = rows;
        }
        values.put(key, value);
    }

    /** The value at a key or dotted path; a literal key wins. References resolve to their stored target. */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return read(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (type.getMulRefTarget(path) != null || type.getEntryType(path) != null) {
                return getDynamicObjectCollection(path);
            }
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if ("id".equals(rest) && type.getRefTarget(head) != null && !(values.get(head) instanceof DynamicObject)) {
            Object id = values.get(head);
            return isBlank(id) ? null : id;
        }
        Object h = get(head);
        return h instanceof DynamicObject ? ((DynamicObject) h).get(rest) : null;
    }

    public String getString(String path) {
        Object v = scalar(path);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String path) {
        Object v = scalar(path);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public boolean getBoolean(String path) {
        Object v = scalar(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() == 1;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String path) {
        return toDecimal(scalar(path));
    }

    public Date getDate(String path) {
        Object v = get(path);
        if (v instanceof Date) {
            return (Date) v;
        }
        return v instanceof String ? parseDate((String) v) : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The collection at the key or path; an absent key gets a new empty collection, which is kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = values.get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = path.indexOf('.');
        if (v == null && dot > 0) {
            DynamicObject h = getDynamicObject(path.substring(0, dot));
            return h == null ? null : h.getDynamicObjectCollection(path.substring(dot + 1));
        }
        DynamicObjectCollection rows;
        if (v instanceof Collection && type.getMulRefTarget(path) != null) {
            rows = toMulRefRows(path, v);
        } else {
            rows = new DynamicObjectCollection(type.getRowType(path));
            if (v instanceof Collection) {
                ((Collection<?>) v).stream().filter(r -> r instanceof DynamicObject).forEach(r -> rows.add((DynamicObject) r));
            }
        }
        values.put(path, rows);
        return rows;
    }

    /**
     * Stand-in helper for filters and queries: every value found along a dotted path, expanding entries and
     * multi-reference rows; a reference (or object) at the end of the path gives its id.
     */
    public List<Object> getPathValues(String path) {
        List<Object> out = new ArrayList<>();
        if (values.containsKey(path)) {
            Object v = values.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.values.containsKey("fbasedataid") ? row.idOf("fbasedataid") : row.get("id"));
                }
            } else {
                out.add(type.getRefTarget(path) != null || v instanceof DynamicObject ? idOf(path) : v);
            }
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (type.getMulRefTarget(path) != null || type.getEntryType(path) != null) {
                return out;
            }
            out.add(null);
            return out;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object h = values.get(head);
        if (h instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) h) {
                out.addAll(row.getPathValues(rest));
            }
            return out;
        }
        if (h == null && (type.getMulRefTarget(head) != null || type.getEntryType(head) != null)) {
            return out;
        }
        if ("id".equals(rest) && (type.getRefTarget(head) != null || h instanceof DynamicObject)) {
            out.add(idOf(head));
            return out;
        }
        Object target = get(head);
        if (target instanceof DynamicObject) {
            return ((DynamicObject) target).getPathValues(rest);
        }
        out.add(null);
        return out;
    }

    /** A deep copy: entries and multi-reference rows are copied, references stay as they are (id or object). */
    public DynamicObject copy() {
        return copy(type);
    }

    /** A deep copy typed as asType (the store's row read under a view's name). */
    public DynamicObject copy(MainEntityType asType) {
        DynamicObject c = new DynamicObject(asType);
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        return c;
    }

    /**
     * Stand-in helper for the store: the row to store for this object, typed storeType: previous's values (may be
     * null) overlaid with a deep copy of this one's, where references become ids and every entry or multi-reference
     * row without an id gets a new one (set on this object's rows too).
     */
    public DynamicObject toStored(MainEntityType storeType, DynamicObject previous) {
        DynamicObject s = previous == null ? new DynamicObject(storeType) : previous.copy(storeType);
        values.forEach((k, v) -> s.values.put(k, storedValue(k, v)));
        return s;
    }

    private Object storedValue(String key, Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
            for (DynamicObject row : src) {
                if (row == null) {
                    continue;
                }
                if (isEmptyId(row.values.get("id"))) {
                    row.values.put("id", Store.newId());
                }
                rows.add(row.toStored(row.type, null));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return type.getRefTarget(key) != null ? normalizeId(((DynamicObject) v).get("id")) : ((DynamicObject) v).copy();
        }
        return copyValue(v);
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
            src.forEach(r -> rows.add(r == null ? null : r.copy()));
            return rows;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private Object read(String key) {
        Object v = values.get(key);
        String target = type.getRefTarget(key);
        if (target == null || v instanceof DynamicObject) {
            return v;
        }
        return isBlank(v) ? null : Store.find(target, v);
    }

    /** Like get, but a reference gives its id. */
    private Object scalar(String path) {
        if (values.containsKey(path)) {
            return type.getRefTarget(path) != null || values.get(path) instanceof DynamicObject ? idOf(path) : values.get(path);
        }
        Object v = get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }

    private Object idOf(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        return isBlank(v) ? null : v;
    }

    private DynamicObjectCollection toMulRefRows(String key, Object value) {
        Collection<?> items = value instanceof Object[] ? List.of((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : List.of(value);
        MainEntityType rowType = type.getRowType(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).values.containsKey("fbasedataid")) {
                rows.add((DynamicObject) item);
            } else if (item != null) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("fbasedataid", item);
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object normalizeId(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof BigDecimal) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) v).trim());
        }
        return v;
    }

    /** No reference at all (a reference may hold id 0: risk level 0 exists). */
    private static boolean isBlank(Object v) {
        return v == null || "".equals(v);
    }

    private static boolean isEmptyId(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L) || "0".equals(v);
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Date parseDate(String s) {
        String p = s.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(p).parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
