package rentavia.map.tile.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains information on download and extraction progress.
 */
public class SyncFileChunks {
    /**
     * Set of structures mapping ZIP filename to SyncFile instance for each chunk.
     */
    private Set<Map<String, SyncFile>> nonDownloaded;
    /**
     * Map of structures mapping ZIP filename to SyncFile instance for each downloaded chunk.
     */
    private Map<String, Map<String, SyncFile>> downloaded;

    public SyncFileChunks() {
        // The chunk maps are held in a hash set, so a map should not be changed while it is in the
        // set, or it can no longer be found.
        this.nonDownloaded = new HashSet<Map<String, SyncFile>>();
        this.downloaded = new HashMap<String, Map<String, SyncFile>>();
    }

    public Set<Map<String, SyncFile>> getNonDownloaded() {
        return nonDownloaded;
    }

    public void setNonDownloaded(Set<Map<String, SyncFile>> nonDownloaded) {
        this.nonDownloaded = nonDownloaded;
    }

    public Map<String, Map<String, SyncFile>> getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Map<String, Map<String, SyncFile>> downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Counts only chunks not yet downloaded, so this is the remaining byte total. Example: chunks
     * {a:100, b:50} and {c:25} give 175. No chunks give 0.
     */
    public long calculateSumOfZipFileSizes() {
        long sum = 0;
        for(Map<String, SyncFile> chunk : this.getNonDownloaded()) {
            for(SyncFile zipFile : chunk.values()) {
                sum += zipFile.getDownloadSize();
            }
        }
        return sum;
    }
}
