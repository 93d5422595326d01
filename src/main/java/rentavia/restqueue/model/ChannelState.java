package rentavia.restqueue.model;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of one channel: whether the queue is online, the total stored size, the channel name
 * and its entries. equals and hashCode cover all four fields, so a changed snapshot is told apart
 * from the last one reported.
 */
public class ChannelState {

    private boolean online;

    private int dataSize;

    private String name;

    private List<ChannelStateEntry> requests;

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ChannelStateEntry> getRequests() {
        return requests;
    }

    public void setRequests(List<ChannelStateEntry> requests) {
        this.requests = requests;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChannelState that = (ChannelState) o;
        return online == that.online &&
                dataSize == that.dataSize &&
                Objects.equals(name, that.name) &&
                Objects.equals(requests, that.requests);
    }

    @Override
    public int hashCode() {
        return Objects.hash(online, dataSize, name, requests);
    }
}
