/*
 * Tracks one synchronization run for a GIS server. It holds the subareas being synchronized, keyed
 * by subarea ID, each with its files keyed by filename, plus the highest seq, attempt counters and
 * a result summary. The query methods walk the same subarea and file maps and read each SyncFile's
 * downloaded and extracted flags, so they reflect whatever callers have set on those files.
 * wasSynchronizationSuccessful and isSyncPending are exact opposites.
 */
package rentavia.map.tile.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains information on synchronization progress.
 */
public class SyncJob {
    /**
     * Keyed by subarea ID; subareaIsCompletelyDownloadedAndExtracted looks subareas up by this
     * key.
     */
    private Map<String, ExtendedSubareaWithFilesMap> subareas = new HashMap<>();
    private long seqMax = 0;
    /**
     * Result of download and extraction operations.
     */
    private DownloadAndExtractResult summary = new DownloadAndExtractResult();
    private int numAttempts = 0;
    private long numAttemptsTotal = 0;
    private String gis;

    public SyncJob() {
    }

    public SyncJob(String gis) {
        this();
        this.gis = gis;
    }

    /**
     * Stores the caller's map itself, so removeSubareas also removes entries from that map.
     */
    public SyncJob(final Map<String, ExtendedSubareaWithFilesMap> subareas, final long seqMax, final String gis) {
        this(gis);
        this.subareas = subareas;
        this.seqMax = seqMax;
        this.summary = new DownloadAndExtractResult();
        this.numAttempts = 0;
        this.numAttemptsTotal = 0;
    }

    public Map<String, ExtendedSubareaWithFilesMap> getSubareas() {
        return this.subareas;
    }

    public void setSubareas(final Map<String, ExtendedSubareaWithFilesMap> subareas) {
        this.subareas = subareas;
    }

    /**
     * IDs that are not in the map are ignored.
     */
    public void removeSubareas(List<String> subareasPendingDeletion) {
        subareasPendingDeletion.forEach(subareas::remove);
    }

    public long getSeqMax() {
        return this.seqMax;
    }

    public void setSeqMax(final long seqMax) {
        this.seqMax = seqMax;
    }

    public DownloadAndExtractResult getSummary() {
        return this.summary;
    }

    public void setSummary(final DownloadAndExtractResult summary) {
        this.summary = summary;
    }

    public int getNumAttempts() {
        return numAttempts;
    }

    public void setNumAttempts(int numAttempts) {
        this.numAttempts = numAttempts;
    }

    public long getNumAttemptsTotal() {
        return numAttemptsTotal;
    }

    public void setNumAttemptsTotal(long numAttemptsTotal) {
        this.numAttemptsTotal = numAttemptsTotal;
    }

    public String getGis() {
        return gis;
    }

    public void setGis(String gis) {
        this.gis = gis;
    }

    /**
     * Indicates whether synchronization completed successfully.
     *
     * @return true if synchronization completed successfully, false otherwise.
     */
    public boolean wasSynchronizationSuccessful() {
        for (final ExtendedSubareaWithFilesMap subarea : this.getSubareas().values()) {
            for (final SyncFile zipFile : subarea.getFiles().values()) {
                if (!zipFile.isDownloaded() || !zipFile.isExtracted()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Obtains a list of zip files not extracted.
     *
     * @return non extracted zip files.
     */
    public Set<String> getNotExtractedZipFiles() {
        // Collects the temporary download paths of files that are downloaded but not yet
        // extracted, not their filenames. Files without a recorded path are skipped, and a
        // duplicate path appears once.
        Set<String> notExtractedZipFiles = new HashSet<>();
        for (final ExtendedSubareaWithFilesMap subarea : this.getSubareas().values()) {
            for (final SyncFile zipFile : subarea.getFiles().values()) {
                if (zipFile.isDownloaded() && !zipFile.isExtracted() && zipFile.getDownloadedFilePath() != null) {
                    notExtractedZipFiles.add(zipFile.getDownloadedFilePath());
                }
            }
        }
        return notExtractedZipFiles;
    }

    /**
     * Looks the name up as a key in each subarea's file map and returns true at the first subarea
     * where that file is extracted, so a match in any subarea is enough.
     */
    public boolean fileIsAPreviouslyExtractedSyncFile(String filename) {
        for (final ExtendedSubareaWithFilesMap subarea : this.getSubareas().values()) {
            SyncFile zipFile = subarea.getFiles().get(filename);
            if (zipFile != null && zipFile.isExtracted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if there are any files still to be synchronized
     *
     * @return {true} if not all files are yet downloaded and extracted
     */
    public boolean isSyncPending() {
        // With no subareas or no files this returns false, matching wasSynchronizationSuccessful
        // returning true.
        for (final ExtendedSubareaWithFilesMap subarea : this.getSubareas().values()) {
            for (final SyncFile zipFile : subarea.getFiles().values()) {
                if (!zipFile.isDownloaded() || !zipFile.isExtracted()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean subareaIsCompletelyDownloadedAndExtracted(final String subareaId) {
        // The subarea ID must be a key of the map: for an unknown ID get returns null and the call
        // throws NullPointerException. A subarea with no files returns true.
        for (final SyncFile zipFile : this.getSubareas().get(subareaId).getFiles().values()) {
            if (!zipFile.isDownloaded() || !zipFile.isExtracted()) {
                return false;
            }
        }
        return true;
    }

}
