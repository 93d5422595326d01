/*
 * Common view of a stored attachment: its name and content type.
 */
package com.ge.dig.sws.grid.core;

interface DBStoreAttachment {
    String getName();
    String getContentType();
}
