/*
 * Pairs a numeric response status with an optional JSON body, and adds two readings of them:
 * whether the status is a 2xx success, and the document's _rev revision string.
 */
package rentavia.map.tile.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouchbaseDocumentResponse {
    private static final Logger log = LoggerFactory.getLogger(CouchbaseDocumentResponse.class);
    private int status;
    private JSONObject body;

    public CouchbaseDocumentResponse(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * Null when there is no body or when _rev can't be read; in that case the JSONException is
     * logged, not thrown.
     */
    public String getCurrentRevision() {
        try {
            if (this.body != null) {
                return this.body.getString("_rev");
            }
        } catch (JSONException e) {
            log.error("Unable to get property _rev from document", e);
        }
        return null;
    }

    /**
     * Example: 204 counts as successful, while 199 and 304 do not.
     */
    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    @Override
    public String toString() {
        return "CouchbaseDocumentResponse{" +
                "status=" + status +
                ", body=" + body +
                '}';
    }
}
