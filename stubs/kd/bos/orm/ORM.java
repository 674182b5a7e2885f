/*
 * Keeps objects in static in-memory maps and, unlike the platform's ORM, which reads the database,
 * query returns whole copied objects and ignores the selected fields.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform: the data store, in memory. Entity name -> objects by primary key;
 * saving stores a copy and every query gives copies.
 */
public class ORM {
    private static Map<String, Map<String, DynamicObject>> store = new HashMap<>();
    private static final AtomicLong ids = new AtomicLong(1L << 50);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return ids.incrementAndGet();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    /** Whole objects meeting every filter, ordered by "path asc|desc", at most top of them (0: all). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        DynamicObjectCollection found = new DynamicObjectCollection();
        for (DynamicObject object : table(entityName).values()) {
            if (matches(object, filters)) {
                found.add(object.copy());
            }
        }
        if (orderBys != null) {
            String[] order = orderBys.trim().split("\\s+");
            boolean desc = order.length > 1 && "desc".equalsIgnoreCase(order[1]);
            Comparator<DynamicObject> byPath = Comparator.comparing(object -> QFilter.values(object, order[0]).stream()
                    .filter(Objects::nonNull).reduce((a, b) -> (QFilter.compare(a, b) < 0) != desc ? a : b).orElse(null),
                    Comparator.nullsLast(QFilter::compare));
            found.sort(desc ? byPath.reversed() : byPath);
        }
        if (top > 0 && found.size() > top) {
            found.subList(top, found.size()).clear();
        }
        return found;
    }

    public static boolean matches(DynamicObject object, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.test(object)) {
                return false;
            }
        }
        return true;
    }

    public static void save(DynamicObject object) {
        table(object.getDataEntityType().getName()).put(String.valueOf(object.getPkValue()), object.copy());
    }

    public static void delete(String entityName, Object pk) {
        table(entityName).remove(String.valueOf(pk));
    }

    /** The store as it is now, to be put back on rollback (stored objects are never changed in place). */
    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        store.forEach((entityName, objects) -> copy.put(entityName, new LinkedHashMap<>(objects)));
        return copy;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        store = snapshot;
    }

    private static Map<String, DynamicObject> table(String entityName) {
        return store.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }
}
