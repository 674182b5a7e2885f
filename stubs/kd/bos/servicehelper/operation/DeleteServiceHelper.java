package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/**
 * Stand-in for the Kingdee Cosmic platform: removes data objects by primary key.
 */
public class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            ORM.delete(type.getName(), pk);
        }
    }
}
