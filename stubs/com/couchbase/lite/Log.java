/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** The library's log ({@link Database#log}): messages go to the custom logger, if one is set. */
public final class Log {
    private volatile Logger custom;

    Log() {
    }

    public void setCustom(Logger logger) {
        custom = logger;
    }

    void log(LogLevel level, LogDomain domain, String message) {
        Logger logger = custom;
        if (logger != null && logger.getLevel() != LogLevel.NONE && level.compareTo(logger.getLevel()) >= 0) {
            logger.log(level, domain, message);
        }
    }
}
