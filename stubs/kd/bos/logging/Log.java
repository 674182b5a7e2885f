package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the Kingdee Cosmic platform: a log, written by slf4j (a Throwable as last argument is printed).
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
