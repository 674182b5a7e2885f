package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Stand-in for the Kingdee Cosmic platform: stores data objects as they are, with no checks.
 */
public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            ORM.save(object);
        }
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }
}
