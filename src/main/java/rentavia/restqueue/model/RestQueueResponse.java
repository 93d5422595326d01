/*
 * Result of one queued REST call as sent back to the caller: request id, HTTP status and message,
 * a JSON body, the request's situation, the fail strategy, and a map of named timestamps. The
 * factory builds a body-less result from the request, and timestamps can be merged in step by
 * step, each added key replacing any earlier value for that key.
 */
package rentavia.restqueue.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.HashMap;
import java.util.Map;

import rentavia.restqueue.OnFailStrategy;

public class RestQueueResponse {
    private String requestId;

    private Integer statusCode;

    private String statusMessage;

    private JsonNode response;

    private JsonNode requestSituation;

    private OnFailStrategy onFailStrategy;

    /**
     * Stays null until a timestamp is added or set, so readers of getTimestamps must handle null.
     */
    private Map<String, Long> timestamps;

    /**
     * Copies the id and situation from the request and sets an empty JSON object as the body, so
     * the response field is never null and callers can read it without a null check. A
     * NullPointerException is thrown if request is null.
     */
    public static RestQueueResponse withoutBody(RestQueueRequest request, Integer statusCode,
            String statusMessage, OnFailStrategy onFailStrategy) {
        RestQueueResponse response = new RestQueueResponse();
        response.setRequestId(request.getRequestId());
        response.setRequestSituation(request.getRequestSituation());
        response.setStatusCode(statusCode);
        response.setStatusMessage(statusMessage);
        response.setResponse(JsonNodeFactory.instance.objectNode());
        response.setOnFailStrategy(onFailStrategy);
        return response;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public JsonNode getResponse() {
        return response;
    }

    public void setResponse(JsonNode response) {
        this.response = response;
    }

    public JsonNode getRequestSituation() {
        return requestSituation;
    }

    public void setRequestSituation(JsonNode requestSituation) {
        this.requestSituation = requestSituation;
    }

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(Map<String, Long> timestamps) {
        this.timestamps = timestamps;
    }

    public OnFailStrategy getOnFailStrategy() {
        return onFailStrategy;
    }

    public void setOnFailStrategy(OnFailStrategy onFailStrategy) {
        this.onFailStrategy = onFailStrategy;
    }

    /**
     * Merges the given map into this one and creates the map on first use; a null argument changes
     * nothing. For example, existing {a=1} merged with {a=2, b=3} gives {a=2, b=3}.
     */
    @JsonIgnore
    public void addTimestamps(Map<String, Long> timestamps) {
        if (timestamps != null ){
            if (this.timestamps == null) {
                this.timestamps = new HashMap<>();
            }
            this.timestamps.putAll(timestamps);
        }
    }

    /**
     * Creates the map on first use, then stores the value, replacing any earlier value for the
     * same key.
     */
    @JsonIgnore
    public void addTimestamp(String key, Long value) {
        if (this.timestamps == null) {
            this.timestamps = new HashMap<>();
        }
        timestamps.put(key, value);
    }

    @Override
    public String toString() {
        // Leaves out the response body and the fail strategy, so logging this output does not
        // print the payload.
        return "RestQueueResponse{" +
                "requestId='" + requestId + '\'' +
                ", statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                ", requestSituation=" + requestSituation +
                ", timestamps=" + timestamps +
                '}';
    }
}
