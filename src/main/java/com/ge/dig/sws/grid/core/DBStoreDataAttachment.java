/*
 * Attachment whose content is held in memory as bytes.
 */
package com.ge.dig.sws.grid.core;

interface DBStoreDataAttachment extends DBStoreAttachment {
    byte[] getData();
}
