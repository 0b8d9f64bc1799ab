// Stand-in for the platform: a query filter (property, comparison, value) with and/or chains, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** Adds "AND filter" to this filter and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds "OR filter" to this filter and returns it. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Stand-in helper: whether the object matches (paths through references, multi-references and entries). */
    public boolean test(DynamicObject row) {
        return test(row::getPathValues);
    }

    /** Stand-in helper: evaluates left to right with the values each path has (a path matches when any value does). */
    public boolean test(Function<String, List<Object>> valuesOf) {
        // Conditions are evaluated in memory against the object's loaded values, whereas the
        // platform's QFilter is turned into a condition that the database evaluates. Results can
        // therefore differ where database collation or null handling applies.
        boolean result = matches(valuesOf.apply(property.trim()));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valuesOf);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(List<Object> values) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "is null":
                return values.isEmpty() || values.stream().anyMatch(QFilter::isNull);
            case "is not null":
                return values.stream().anyMatch(v -> !isNull(v));
            case "=":
                return values.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> !same(v, value));
            case ">":
                return values.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> compare(v, value) >= 0 && !isNull(v));
            case "<":
                return values.stream().anyMatch(v -> !isNull(v) && compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> !isNull(v) && compare(v, value) <= 0);
            case "in":
                return values.stream().anyMatch(v -> items().stream().anyMatch(i -> same(v, i)));
            case "not in":
                return values.stream().anyMatch(v -> items().stream().noneMatch(i -> same(v, i)));
            case "like":
                return values.stream().anyMatch(this::like);
            case "not like":
                return values.stream().anyMatch(v -> !like(v));
            default:
                throw new IllegalArgumentException("Unsupported comparison: " + cp);
        }
    }

    private List<Object> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
            return out;
        }
        List<Object> one = new ArrayList<>();
        one.add(value);
        return one;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(norm(v).toString()).matches();
    }

    private static boolean isNull(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        Date d = date(a);
        Date e = date(b);
        if ((a instanceof Date || b instanceof Date) && d != null && e != null) {
            return d.getTime() == e.getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Order as a database would; a null sorts first. */
    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        Date d = date(a);
        Date e = date(b);
        if ((a instanceof Date || b instanceof Date) && d != null && e != null) {
            return d.compareTo(e);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        nests.forEach(n -> sb.append(' ').append(n[0]).append(' ').append(n[1]));
        return sb.toString();
    }
}
