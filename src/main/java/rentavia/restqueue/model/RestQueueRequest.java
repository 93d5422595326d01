/*
 * Holds one queued REST request as a mutable bean: the target (host, service, path, query), the
 * verb, the JSON body, plus an id, a situation node, a blocking flag and named timestamps. The
 * getter and setter pairs are what Jackson uses to write and read each field. The timestamps map
 * starts out null and is created by the first addTimestamp call, so callers can add entries
 * without setting up the map first.
 */
package rentavia.restqueue.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.ge.dig.sws.grid.enums.RequestMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to send later: where to (host, service, path, query), how (verb) and the JSON body.
 * It is stored as a file by a plain ObjectMapper and read back the same way.
 */
public class RestQueueRequest {
    private String requestId;

    private JsonNode requestSituation;

    /**
     * A new request blocks its channel until set otherwise.
     */
    private boolean blocking = true;

    private RequestMethod verb;

    private String host;

    private String service;

    private String path;

    private String query;

    private JsonNode data;

    /**
     * Stays null until setTimestamps or the first addTimestamp call, so a request read back
     * without timestamps has no map; each key holds one value, and adding a key again replaces its
     * earlier value.
     */
    private Map<String, Long> timestamps;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public JsonNode getRequestSituation() {
        return requestSituation;
    }

    public void setRequestSituation(JsonNode requestSituation) {
        this.requestSituation = requestSituation;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public RequestMethod getVerb() {
        return verb;
    }

    public void setVerb(RequestMethod verb) {
        this.verb = verb;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(Map<String, Long> timestamps) {
        this.timestamps = timestamps;
    }

    @JsonIgnore
    public void addTimestamp(String key, Long value) {
        // The map is created on demand so that adding works both on a new request and on one whose
        // timestamps came back null.
        if (this.timestamps == null) {
            this.timestamps = new HashMap<>();
        }
        timestamps.put(key, value);
    }
}
