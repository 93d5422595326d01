/*
 * Holds one subarea's progress counters and status for a synchronization report. As SyncStatus
 * fills them, download progress is counted in bytes and extraction progress in files. Each
 * SyncFile adds its download size to the download totals and 1 to the extraction totals. The
 * counters are plain mutable fields, and nothing here ties a completed value to its total.
 */
package rentavia.map.tile.model;

/**
 * Contains information on subarea synchronization status.
 */
public class SubareaSyncStatus {
    /**
     * Subarea ID.
     */
    private String subareaId;

    /**
     * Total size of subarea download.
     */
    private long totalDownloadProgress;

    /**
     * Size of subarea downloaded so far.
     */
    private long completedDownloadProgress;

    /**
     * Total number of files to extract.
     */
    private long totalExtractionProgress;

    /**
     * Number of files extracted so far.
     */
    private long completedExtractionProgress;

    /**
     * Status.
     */
    private SynchronizationStatus synchronizationStatus;

    /**
     * SyncStatus creates each instance with all four counters at zero and the status of the first
     * job it sees for the subarea, then raises the counters through the setters.
     */
    public SubareaSyncStatus(String subareaId, long totalDownloadProgress, long completedDownloadProgress, long totalExtractionProgress, long completedExtractionProgress, SynchronizationStatus synchronizationStatus) {
        this.subareaId = subareaId;
        this.totalDownloadProgress = totalDownloadProgress;
        this.completedDownloadProgress = completedDownloadProgress;
        this.totalExtractionProgress = totalExtractionProgress;
        this.completedExtractionProgress = completedExtractionProgress;
        this.synchronizationStatus = synchronizationStatus;
    }

    public String getSubareaId() {
        return subareaId;
    }

    public void setSubareaId(String subareaId) {
        this.subareaId = subareaId;
    }

    public long getTotalDownloadProgress() {
        return totalDownloadProgress;
    }

    public void setTotalDownloadProgress(long totalDownloadProgress) {
        this.totalDownloadProgress = totalDownloadProgress;
    }

    public long getCompletedDownloadProgress() {
        return completedDownloadProgress;
    }

    public void setCompletedDownloadProgress(long completedDownloadProgress) {
        this.completedDownloadProgress = completedDownloadProgress;
    }


    public long getTotalExtractionProgress() {
        return totalExtractionProgress;
    }

    public void setTotalExtractionProgress(long totalExtractionProgress) {
        this.totalExtractionProgress = totalExtractionProgress;
    }

    public long getCompletedExtractionProgress() {
        return completedExtractionProgress;
    }

    public void setCompletedExtractionProgress(long completedExtractionProgress) {
        this.completedExtractionProgress = completedExtractionProgress;
    }

    /**
     * Can be null when constructed with a null status; in SyncStatus the only value written over
     * it is ERROR.
     */
    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public void setSynchronizationStatus(SynchronizationStatus synchronizationStatus) {
        this.synchronizationStatus = synchronizationStatus;
    }
}
