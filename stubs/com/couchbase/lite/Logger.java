/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Receives the library's messages at or above its level. */
public interface Logger {
    LogLevel getLevel();

    void log(LogLevel level, LogDomain domain, String message);
}
