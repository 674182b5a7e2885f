package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform: flat query rows, one for each object, or one for each row of the entry
 * that the fields name (filters on that entry test that row). A row holds each field under its own name, a
 * reference as its id and a date as a Timestamp.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.replace(" ", "").split(",");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject object : ORM.create().query(entityName, "*", null)) {
            String entry = null;
            for (String field : fields) {
                String head = field.split("\\.")[0];
                if (entry == null && field.contains(".") && object.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject view = object;
                if (entry != null) {
                    view = object.copy();
                    view.getDynamicObjectCollection(entry).clear();
                    view.getDynamicObjectCollection(entry).add(entryRow);
                }
                if (!ORM.matches(view, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(object.getDataEntityType());
                for (String field : fields) {
                    Object value = view.get(field);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof Date) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    row.set(field, value);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
