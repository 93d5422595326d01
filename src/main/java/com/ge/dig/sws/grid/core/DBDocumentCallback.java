/*
 * Callback that receives the outcome of retrieving one named document.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;

interface DBDocumentCallback {
    void documentResponse(boolean bDocumentRetrieved, String documentName, JSONObject document, String error);
}
