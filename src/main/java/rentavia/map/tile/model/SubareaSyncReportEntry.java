/*
 * Records one subarea's synchronization state for a report: the client's version, the GIS server,
 * and the download and server timestamps. Entries sort by server name and then by subarea ID. Null
 * names and IDs are treated as empty strings, so sorting does not fail on them.
 */
package rentavia.map.tile.model;

/**
 * Contains information on subarea synchronization.
 */
public class SubareaSyncReportEntry implements Comparable<SubareaSyncReportEntry> {
    private String subareaId;

    private Long clientVersion;

    private String gis;

    /**
     * Time which subarea has been downloaded and extracted.
     */
    private Long downloadedTimeStamp;

    /**
     * Time at which the subarea was created on tile server
     */
    private Long serverCreatedTimeStamp;

    /**
     * Server-side version when subarea was last modified.
     */
    private Long serverVersion;

    /**
     * With this constructor the server creation time and server version stay null; the
     * six-argument constructor or the setters fill them.
     */
    public SubareaSyncReportEntry(String subareaId, Long clientVersion, String gis, Long downloadedTimeStamp) {
        this.subareaId = subareaId;
        this.clientVersion = clientVersion;
        this.gis = gis;
        this.downloadedTimeStamp = downloadedTimeStamp;
    }

    public SubareaSyncReportEntry(String subareaId, Long clientVersion, String gis, Long downloadedTimeStamp, Long serverCreatedTimeStamp, Long serverVersion) {
        this(subareaId, clientVersion, gis, downloadedTimeStamp);
        this.serverCreatedTimeStamp = serverCreatedTimeStamp;
        this.serverVersion = serverVersion;
    }

    /**
     * Maps the subarea's completed time to downloadedTimeStamp and its time stamp to
     * serverCreatedTimeStamp; a null seq becomes a client version of 0.
     */
    public static SubareaSyncReportEntry toSubareaSyncReportEntry(Subarea subarea, String gis, Long serverVersion) {
        return new SubareaSyncReportEntry(
            subarea.getSubareaId(),
            (subarea.getSeq() != null) ? subarea.getSeq() : 0,
            gis,
            subarea.getCompletedTimeStamp(),
            subarea.getTimeStamp(),
            serverVersion
        );
    }

    public String getGis() {
        // A null server name reads as an empty string, which sorts before any non-empty name.
        return gis == null ? "" : gis;
    }

    public Long getServerCreatedTimeStamp() {
        return serverCreatedTimeStamp;
    }

    public void setServerCreatedTimeStamp(Long serverCreatedTimeStamp) {
        this.serverCreatedTimeStamp = serverCreatedTimeStamp;
    }

    public Long getDownloadedTimeStamp() {
        return downloadedTimeStamp;
    }

    @Override
    public int compareTo(SubareaSyncReportEntry subareaSyncReportEntry) {
        // For example, entries (g1, b) and (g2, a) put g1 first, because the server name is
        // compared before the subarea ID.
        int gisComparison = this.getGis().compareTo(subareaSyncReportEntry.getGis());
        if(gisComparison == 0) {
            return this.getSubareaId().compareTo(subareaSyncReportEntry.getSubareaId());
        } else return gisComparison;
    }

    public String getSubareaId() {
        return subareaId == null ? "" : subareaId;
    }

    public Long getClientVersion() {
        return clientVersion;
    }

    public Long getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(Long serverVersion) {
        this.serverVersion = serverVersion;
    }
}
