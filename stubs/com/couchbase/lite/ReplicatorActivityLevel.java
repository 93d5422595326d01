/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** State of a replicator, as told to its listeners. */
public enum ReplicatorActivityLevel {
    /** Not running (never started, stopped, or a single pass that ended). */
    STOPPED,
    /** Continuous and the server can't be reached or refused it: it tries again. */
    OFFLINE,
    /** Started, before the first answer of the server. */
    CONNECTING,
    /** Continuous and up to date: it polls the server again every few seconds. */
    IDLE,
    /** Transferring documents. */
    BUSY
}
