/*
 * Stand-in of the host platform's QFilter, written from what this project calls. It is evaluated on
 * stored records: =, !=, in, like and is null, joined by and/or from left to right, over dotted paths
 * through basedata, mulbasedata and entry rows. A path that reaches several values matches when one does.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {"or", filter});
        return this;
    }

    /** The paths this filter and the ones joined to it read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>(Collections.singletonList(property));
        joined.forEach(j -> properties.addAll(((QFilter) j[1]).getProperties()));
        return properties;
    }

    /** Whether the record passes; bound names the entry row taken for each entry key. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> bound) {
        boolean result = values(record, property, bound).stream().anyMatch(this::matches);
        for (Object[] join : joined) {
            boolean next = ((QFilter) join[1]).test(record, bound);
            result = "and".equals(join[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object found) {
        switch (compare) {
            case "is null":
                return plain(found) == null;
            case "=":
                return equal(found, value);
            case "!=":
                return found != null && value != null && !equal(found, value);
            case "in":
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return items.stream().anyMatch(item -> equal(found, item));
            case "like":
                return found != null && text(found).matches(likePattern(String.valueOf(value)));
            default:
                throw new KDBizException("QFilter: " + compare);
        }
    }

    private static String likePattern(String like) {
        StringBuilder pattern = new StringBuilder();
        for (char c : like.toCharArray()) {
            pattern.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return pattern.toString();
    }

    private static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return text(a).equals(text(b));
    }

    private static String text(Object value) {
        value = plain(value);
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    /** What a query reads from a value: a record's primary key, a text's current language, "1"/"0" for booleans. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    /** The values a dotted path reaches from a record; [null] when it reaches none. */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> found = new ArrayList<>();
        collect(record, path.split("\\."), 0, bound, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        return found;
    }

    private static void collect(DynamicObject object, String[] parts, int index, Map<String, DynamicObject> bound, List<Object> found) {
        if (object == null) {
            return;
        }
        Object value = object.get(parts[index]);
        boolean last = index == parts.length - 1;
        if (value instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = bound.containsKey(parts[index])
                    ? Collections.singletonList(bound.get(parts[index])) : (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                if (row == null) {
                    continue;
                } else if (last) {
                    found.add(row.get("fbasedataid"));
                } else {
                    collect(row, parts, index + 1, bound, found);
                }
            }
        } else if (last) {
            found.add(value);
        } else if (value instanceof DynamicObject) {
            collect((DynamicObject) value, parts, index + 1, bound, found);
        }
    }
}
