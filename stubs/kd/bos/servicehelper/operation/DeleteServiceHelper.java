package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/**
 * Stand-in for the Kingdee Cosmic platform: removes data objects by primary key; removes none while a data object
 * that stays refers to one of them.
 */
public class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] pks) {
        Set<String> deleted = Arrays.stream(pks).map(String::valueOf).collect(Collectors.toSet());
        ORM.snapshot().forEach((entityName, objects) -> objects.forEach((pk, object) -> object.references().forEach(ref -> {
            if (ref.getDataEntityType().getName().equals(type.getName()) && deleted.contains(String.valueOf(ref.getPkValue()))
                    && !(entityName.equals(type.getName()) && deleted.contains(pk))) {
                throw new KDBizException(String.format("%s 已被 %s 引用，不能删除。", ref.getPkValue(), entityName));
            }
        })));
        for (Object pk : pks) {
            ORM.delete(type.getName(), pk);
        }
    }
}
