package kd.bos.dataentity.resource;

/**
 * Stand-in for the Kingdee Cosmic platform: multi-language texts; gives the text itself.
 */
public class ResManager {
    /**
     * The resourceId, systemType and args are ignored here, while the platform looks the text up
     * by resource id in the user's language.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
