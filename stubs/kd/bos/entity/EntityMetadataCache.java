package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the Kingdee Cosmic platform: the type of an entity, whose table is t_ + its name.
 */
public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName, "t_" + entityName);
    }
}
