package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Kingdee Cosmic platform: a filter, conditions on property paths that all must hold.
 * A path walks references; a reference stands for its id; through a collection a condition holds when it holds
 * for some element. Values compare as a database would.
 */
public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject object) {
        for (Object[] condition : conditions) {
            String cp = ((String) condition[1]).trim().toLowerCase();
            Object value = condition[2];
            Collection<?> items = !"in".equals(cp) ? Collections.singletonList(value)
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            boolean holds = false;
            for (Object found : values(object, (String) condition[0])) {
                for (Object item : items) {
                    holds |= found != null && item != null && holds(cp, compare(found, item));
                }
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(String cp, int compared) {
        switch (cp) {
            case "=":
            case "in":
                return compared == 0;
            case ">=":
                return compared >= 0;
            case "<=":
                return compared <= 0;
            default:
                // This stub accepts only =, in, >= and <= and throws for any other compare type,
                // while the platform's QFilter also takes others such as > and like.
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    /** The values at the end of a path, one for each element of the collections on the way. */
    public static List<Object> values(Object value, String path) {
        List<Object> found = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                found.addAll(values(element, path));
            }
        } else if (path == null) {
            found.add(value);
        } else if (value instanceof DynamicObject) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            found.addAll(values(((DynamicObject) value).get(head), dot < 0 ? null : path.substring(dot + 1)));
        } else if (value != null && "id".equals(path)) {
            found.add(value);
        }
        return found;
    }

    /** Numbers by value (also against numeric strings), references by id, dates by time, booleans as 1/0. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object x = normalize(left);
        Object y = normalize(right);
        if (x instanceof BigDecimal != y instanceof BigDecimal) {
            try {
                x = new BigDecimal(x.toString());
                y = new BigDecimal(y.toString());
            } catch (NumberFormatException e) {
                x = x.toString();
                y = y.toString();
            }
        }
        return ((Comparable) x).compareTo(y);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }
}
