package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Kingdee Cosmic platform: one row of a data set.
 */
public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
