package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Kingdee Cosmic platform: gives the log of a class.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
