/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/**
 * Flags of a document handed to a push filter. Only stored documents are pushed here (no
 * deletions), so no flag is ever set and the set passed is empty.
 */
public enum DocumentFlag {
}
