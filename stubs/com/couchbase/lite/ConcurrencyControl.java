/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** What a save does when the stored revision is not the one the document was read at. */
public enum ConcurrencyControl {
    /** Overwrite it. */
    LAST_WRITE_WINS,
    /** Save nothing and report false. */
    FAIL_ON_CONFLICT
}
