/*
 * Attachment whose content is referenced by a URL, not held as bytes.
 */
package com.ge.dig.sws.grid.core;

import java.net.URL;

interface DBStoreURLAttachment extends DBStoreAttachment {
    URL getURL();
}
