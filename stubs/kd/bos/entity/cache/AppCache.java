package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Kingdee Cosmic platform: the application cache, in memory, one for each region.
 */
public class AppCache {
    private static final Map<String, AppCache> regions = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static AppCache get(String region) {
        return regions.computeIfAbsent(region, k -> new AppCache());
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        // The object itself is kept, so later changes to it show in later gets, while the
        // platform's cache keeps a serialized copy.
        values.put(key, value);
    }
}
