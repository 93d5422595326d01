/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** The part of the library a message comes from. */
public enum LogDomain {
    DATABASE, REPLICATOR
}
