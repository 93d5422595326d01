package rentavia.map.tile.model;

/**
 * Subarea as the sync server describes it, with its sync mode and local synchronization status.
 * statusCode is "full" (clear the subarea before extracting) or "delta" (apply over what is
 * there); statusMessage carries the server's message. Field names are the JSON keys of the server
 * response and of sync_job.json.
 */
public class ExtendedSubarea extends Subarea {
    private String statusCode;
    private String statusMessage;
    private SynchronizationStatus synchronizationStatus;

    public ExtendedSubarea(String subareaId, String statusCode, String statusMessage, Long seqMax, Long extractedSize, SynchronizationStatus synchronizationStatus) {
        super(subareaId, seqMax, extractedSize);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.synchronizationStatus = synchronizationStatus;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public void setSynchronizationStatus(SynchronizationStatus synchronizationStatus) {
        this.synchronizationStatus = synchronizationStatus;
    }
}
