// Stand-in for the platform: read-only flat query rows keyed by the selected paths.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per matching object, keyed by the selected fields as written ("a.b as c" gives key "c"); "id" is always
     * there. Selecting a path through an entry or multi-reference gives one row per row of it, and filters on that
     * path then apply to each of those rows. A reference selected alone gives its id.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> selects = new ArrayList<>();
        for (String f : (fields == null ? "" : fields).split(",")) {
            String s = f.trim();
            if (!s.isEmpty()) {
                String[] parts = s.split("(?i)\\s+as\\s+");
                selects.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : s});
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        // Rows are built from copies of the objects held in Store rather than read by a database
        // query.
        for (DynamicObject stored : Store.stored(entity)) {
            DynamicObject main = stored.copy(type);
            String expand = expandKey(type, main, selects);
            List<DynamicObject> subRows = new ArrayList<>();
            if (expand != null) {
                subRows.addAll(main.getDynamicObjectCollection(expand));
            }
            if (subRows.isEmpty()) {
                subRows.add(null);
            }
            for (DynamicObject sub : subRows) {
                Function<String, List<Object>> valuesOf = path -> valuesOf(main, expand, sub, path);
                boolean ok = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    ok = ok && (filter == null || filter.test(valuesOf));
                }
                if (!ok) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new MainEntityType(entity));
                for (String[] select : selects) {
                    List<Object> vs = valuesOf.apply(select[0]);
                    row.set(select[1], vs.isEmpty() ? null : vs.get(0));
                }
                if (!row.keys().contains("id")) {
                    row.set("id", main.getPkValue());
                }
                out.add(row);
            }
        }
        return out;
    }

    /** As query, sorted by "field [asc|desc], ..." (keys of the result rows). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        List<String> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            keys.add(part.trim());
        }
        Collections.reverse(keys);
        for (String key : keys) {
            String[] p = key.split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(p[0]), b.get(p[0]));
            // Sorting is done in memory with this class's own compare. Each sort is stable, and
            // the keys are applied last to first, so the first key listed decides the final order.
            rows.sort(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        return rows;
    }

    /** The first row of query, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String expandKey(MainEntityType type, DynamicObject main, List<String[]> selects) {
        for (String[] select : selects) {
            String head = select[0].split("\\.")[0];
            if (type.getEntryType(head) != null || type.getMulRefTarget(head) != null
                    || (main.keys().contains(head) && main.get(head) instanceof DynamicObjectCollection)) {
                return head;
            }
        }
        return null;
    }

    private static List<Object> valuesOf(DynamicObject main, String expand, DynamicObject sub, String path) {
        if (sub != null && path.equals(expand)) {
            return sub.getPathValues(sub.keys().contains("fbasedataid") ? "fbasedataid" : "id");
        }
        if (sub != null && path.startsWith(expand + ".")) {
            return sub.getPathValues(path.substring(expand.length() + 1));
        }
        return main.getPathValues(path);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
