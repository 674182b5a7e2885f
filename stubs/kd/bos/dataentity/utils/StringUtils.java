package kd.bos.dataentity.utils;

/**
 * Stand-in for the Kingdee Cosmic platform: the string helpers of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
