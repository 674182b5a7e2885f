package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform: loads whole data objects from the store.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject object = loadSingle(entityName, "*", new QFilter("id", "=", pk).toArray());
        if (object == null) {
            throw new KDBizException(String.format("%s %s does not exist", entityName, pk));
        }
        return object;
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = ORM.create().query(entityName, selectFields, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * This stub queries the store on every call and keeps no cache, while the platform's
     * loadFromCache serves objects from its data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject object : load(entityName, "*", filters)) {
            found.put(object.getPkValue(), object);
        }
        return found;
    }
}
