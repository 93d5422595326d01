/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.util.EnumSet;

/** Decides which local documents a push sends. */
public interface ReplicationFilter {
    /** True to push the document. */
    boolean filtered(Document document, EnumSet<DocumentFlag> flags);
}
