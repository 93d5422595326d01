/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Message levels, least severe first; NONE as a logger's level lets nothing through. */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL, NONE
}
