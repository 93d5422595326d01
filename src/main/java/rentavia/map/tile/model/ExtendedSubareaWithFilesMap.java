/*
 * Subarea status record that also keeps its sync files keyed by string. It is built through
 * ExtendedSubarea's constructor and can sum the files' download sizes.
 */
package rentavia.map.tile.model;

import java.util.Map;

public class ExtendedSubareaWithFilesMap extends ExtendedSubarea {
    private Map<String, SyncFile> files;

    public ExtendedSubareaWithFilesMap(String subareaId, String status, String errorMessage, Long seqMax, Long extractedSize, Map<String, SyncFile> files, SynchronizationStatus synchronizationStatus) {
        super(subareaId, status, errorMessage, seqMax, extractedSize, synchronizationStatus);
        this.files = files;
    }

    public ExtendedSubareaWithFilesMap(String subareaId, String status, String errorMessage, Long seqMax, Long extractedSize, Map<String, SyncFile> files, SynchronizationStatus synchronizationStatus, Long timeStamp) {
        this(subareaId, status, errorMessage, seqMax, extractedSize, files, synchronizationStatus);
        // The timestamp is applied through the setter after the shorter constructor has run.
        setTimeStamp(timeStamp);
    }

    public Map<String, SyncFile> getFiles() {
        return files;
    }

    public void setFiles(Map<String, SyncFile> files) {
        this.files = files;
    }

    public Long getTotalDownloadSize() {
        // A null map counts as 0; otherwise the sizes add up, for example files of 100 and 250
        // give 350.
        return this.files == null ? 0 : this.files.values().stream().mapToLong(SyncFile::getDownloadSize).sum();
    }
}
