/*
 * Describes the state of one request in a channel: its order, request id, situation JSON, data
 * size and whether it blocks. Equality and hashing both use all five fields, so two entries built
 * with the same values compare equal and hash alike.
 */
package rentavia.restqueue.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

public class ChannelStateEntry {

    private int order;

    private String requestId;

    private JsonNode requestSituation;

    private int dataSize;

    /**
     * A new entry is blocking unless setBlocking(false) is called.
     */
    private boolean blocking = true;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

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

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChannelStateEntry that = (ChannelStateEntry) o;
        // The ternary turns "any field differs" into false and otherwise returns true, so this is
        // a plain all-fields-equal check; requestSituation is compared with JsonNode.equals, which
        // compares the JSON content rather than the object identity.
        return order != that.order ||
                blocking != that.blocking ||
                dataSize != that.dataSize ||
                !Objects.equals(requestId, that.requestId) ||
                !Objects.equals(requestSituation, that.requestSituation) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal entries always get the same
        // hash.
        return Objects.hash(order, requestId, requestSituation, blocking, dataSize);
    }
}
