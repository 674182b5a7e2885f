/*
 * Keeps field values in a plain map with no check against the type, so an undeclared field reads
 * as null and getDynamicObjectCollection makes an empty list for any name; the platform's
 * DynamicObject throws for a property its type does not define.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform: a data object, the values of its fields by name; the primary key is "id".
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A field, or a path "a.b" through references (a collection gives its first element). */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        List<Object> found = QFilter.values(this, name);
        return found.isEmpty() ? null : found.get(0);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        String value = getString(name);
        return value != null && !"0".equals(value) && !"false".equalsIgnoreCase(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    /** The data objects that the fields refer to. */
    public List<DynamicObject> references() {
        return values.values().stream().filter(value -> value instanceof DynamicObject).map(value -> (DynamicObject) value)
                .collect(Collectors.toList());
    }

    /** A deep copy: references and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }
}
