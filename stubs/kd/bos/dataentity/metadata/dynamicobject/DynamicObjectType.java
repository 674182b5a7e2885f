package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the Kingdee Cosmic platform: the type of a data object, its entity name and table name (alias).
 */
public class DynamicObjectType {
    private final String name;
    private final String alias;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
