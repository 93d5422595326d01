/*
 * Builds per-subarea progress for a collection of synchronization jobs, summing over every job
 * that contains the same subarea ID. Download progress adds up file sizes, while extraction
 * progress counts files.
 */
package rentavia.map.tile.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains information on synchronization job status.
 */
public class SyncStatus {
    private Map<String, SubareaSyncStatus> subareas = new HashMap<>();

    public SyncStatus() {
    }

    public SyncStatus(Collection<SyncJob> jobs) {
        this();

        for(SyncJob syncJob : jobs) {
            for(ExtendedSubareaWithFilesMap subarea : syncJob.getSubareas().values()) {
                // Get the subarea sync status. If it is not present, initialize it.
                final SubareaSyncStatus subareaSyncStatus = subareas.computeIfAbsent(subarea.getSubareaId(),
                    subareaId -> new SubareaSyncStatus(subareaId, 0, 0, 0, 0, subarea.getSynchronizationStatus()));

                // An ERROR from any job is kept, since no other status is written over it
                // afterwards.
                if(subarea.getSynchronizationStatus() == SynchronizationStatus.ERROR) {
                    // Override synchronization status if a job has entered the error state.
                    subareaSyncStatus.setSynchronizationStatus(SynchronizationStatus.ERROR);
                }

                for (SyncFile zipFile : subarea.getFiles().values()) {
                    if(zipFile.isDownloaded()) {
                        subareaSyncStatus.setCompletedDownloadProgress(subareaSyncStatus.getCompletedDownloadProgress() + zipFile.getDownloadSize());
                    }
                    if(zipFile.isExtracted()) {
                        subareaSyncStatus.setCompletedExtractionProgress(subareaSyncStatus.getCompletedExtractionProgress() + 1);
                    }
                    // For example, files of 100 and 50 bytes, with only the first downloaded and
                    // none extracted, give download progress 100 of 150 and extraction progress 0
                    // of 2.
                    subareaSyncStatus.setTotalDownloadProgress(subareaSyncStatus.getTotalDownloadProgress() + zipFile.getDownloadSize());
                    subareaSyncStatus.setTotalExtractionProgress(subareaSyncStatus.getTotalExtractionProgress() + 1);
                }
            }
        }
    }

    /**
     * Package-private; returns the live map, not a copy.
     */
    Map<String, SubareaSyncStatus> getSubareas() {
        return subareas;
    }
}
