package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the Kingdee Cosmic platform (BOTP): converts a source bill by a convert rule, data of the entity
 * botp_convertrule (source and target entity, entry rows sourcefield -> targetfield).
 */
public class ConvertServiceHelper {
    /** A new, unsaved target with a new id and the mapped fields of the source bill. */
    public static DynamicObject convert(String appId, String ruleId, String srcEntityId, Object srcBillPk,
            String targetEntityId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "botp_convertrule");
        if (!srcEntityId.equals(rule.getString("source")) || !targetEntityId.equals(rule.getString("target"))) {
            throw new KDBizException(String.format("convert rule %s is not from %s to %s", ruleId, srcEntityId,
                    targetEntityId));
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(srcBillPk, srcEntityId);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(targetEntityId);
        DynamicObject target = new DynamicObject(type, ORM.create().genLongId(type));
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            target.set(entry.getString("targetfield"), source.get(entry.getString("sourcefield")));
        }
        return target;
    }
}
