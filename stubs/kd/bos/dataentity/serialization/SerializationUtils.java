package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the Kingdee Cosmic platform: JSON by fastjson.
 */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
