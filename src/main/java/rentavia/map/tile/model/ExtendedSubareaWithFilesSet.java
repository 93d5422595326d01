/*
 * Same as the map-based variant, but keeps its sync files in a set; the total download size sums
 * every file, with 0 when the set is null.
 */
package rentavia.map.tile.model;

import java.util.Set;

public class ExtendedSubareaWithFilesSet extends ExtendedSubarea {
    private Set<SyncFile> files;

    public ExtendedSubareaWithFilesSet(String subareaId, String status, String errorMessage, Long seqMax, Long extractedSize, Set<SyncFile> files, SynchronizationStatus synchronizationStatus) {
        super(subareaId, status, errorMessage, seqMax, extractedSize, synchronizationStatus);
        this.files = files;
    }

    public Set<SyncFile> getFiles() {
        return files;
    }

    public void setFiles(Set<SyncFile> files) {
        this.files = files;
    }

    public Long getTotalDownloadSize() {
        // Example: files of 40 and 60 give 100.
        return this.files == null ? 0 : this.files.stream().mapToLong(SyncFile::getDownloadSize).sum();
    }
}
