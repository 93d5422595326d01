/*
 * Holds one queued request with its sequence number and data size; every field has a plain getter
 * and setter, and no value is checked, so zero, negative and null values are all accepted.
 */
package rentavia.restqueue.model;

public class ChannelEntry {
    /**
     * The fields are package-private, so classes in this package can read and write them directly
     * without the accessors.
     */
    int sequence;
    int dataSize;
    RestQueueRequest requestData;

    public ChannelEntry(int sequence, int dataSize, RestQueueRequest requestData) {
        this.sequence = sequence;
        this.dataSize = dataSize;
        this.requestData = requestData;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public RestQueueRequest getRequestData() {
        return requestData;
    }

    public void setRequestData(RestQueueRequest requestData) {
        this.requestData = requestData;
    }
}
