/*
 * Describes one subarea as shown to a client: its IDs and sizes, a synchronization status, whether
 * it may be deleted, and the GIS servers that hold it. The two static factories build an entry for
 * a single GIS server from subarea data. Both choose DELETING whenever the subarea ID appears in
 * the pending-deletion list. merge then folds entries for the same subarea from different servers
 * into one, summing sizes and uniting server lists, and compareTo orders entries by subarea ID
 * alone.
 */
package rentavia.map.tile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Contains information on tile map/server subarea presence and synchronization status.
 */
public class SubareaInfoDTO extends Subarea implements Comparable<SubareaInfoDTO> {
    private final Long downloadSize;

    private final SynchronizationStatus synchronizationStatus;

    private final Boolean canBeDeleted;

    /**
     * List of GIS servers containing the subarea.
     */
    private final List<String> gisList;

    public SubareaInfoDTO(final String subareaId, final Long seq, final Long downloadSize, final Long extractedSize,
                          final SynchronizationStatus synchronizationStatus, final Boolean canBeDeleted, final List<String> gisList) {
        super(subareaId, seq, extractedSize);
        // A null download size becomes 0 and a null status becomes NOT_SYNCHRONIZED, so those two
        // getters do not return null; canBeDeleted and gisList are stored as given.
        this.downloadSize = (downloadSize == null) ? 0 : downloadSize;
        this.synchronizationStatus = (synchronizationStatus == null) ? SynchronizationStatus.NOT_SYNCHRONIZED : synchronizationStatus;
        this.canBeDeleted = canBeDeleted;
        this.gisList = gisList;
    }


    public SubareaInfoDTO(String subareaId, Long seq, Long downloadSize, Long extractedSize,
                          SynchronizationStatus synchronizationStatus, Boolean canBeDeleted, String gis) {
        // Wraps the single server name in an immutable one-element list; merge copies lists into a
        // new ArrayList instead of changing them.
        this(subareaId, seq, downloadSize, extractedSize, synchronizationStatus, canBeDeleted, Collections.singletonList(gis));
    }


    public Boolean getCanBeDeleted() {
        return this.canBeDeleted;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public Long getDownloadSize() {
        return this.downloadSize;
    }

    public List<String> getGisList() {
        return this.gisList;
    }

    @Override
    public int compareTo(@Nonnull SubareaInfoDTO subareaInfoDTO) {
        return this.getSubareaId().compareTo(subareaInfoDTO.getSubareaId());
    }

    @Nonnull
    public static SubareaInfoDTO fromNotSynchronizedSubarea(String gis, @Nonnull ExtendedSubareaWithFilesSet extendedSubarea, @Nonnull List<String> subareasPendingDeletion) {

        SynchronizationStatus synchronizationStatus;

        // Pending deletion takes precedence over the default status, and an entry built here is
        // never deletable because canBeDeleted is passed as false.
        if(subareasPendingDeletion.contains(extendedSubarea.getSubareaId())) {
            synchronizationStatus = SynchronizationStatus.DELETING;
        } else {
            synchronizationStatus = SynchronizationStatus.NOT_SYNCHRONIZED;
        }

        return new SubareaInfoDTO(extendedSubarea.getSubareaId(), extendedSubarea.getSeq(), extendedSubarea.getTotalDownloadSize(),
            extendedSubarea.getExtractedSize(), synchronizationStatus, false, gis);
    }

    @Nonnull
    public static SubareaInfoDTO fromSynchronizedSubarea(String gis, @Nonnull UserMaps usersMaps, @Nonnull ExtendedSubareaWithFilesMap extendedSubarea, @Nonnull List<String> subareasPendingDeletion) {
        final SynchronizationStatus synchronizationStatus;
        if(subareasPendingDeletion.contains(extendedSubarea.getSubareaId()))
            synchronizationStatus = SynchronizationStatus.DELETING;
        else
            synchronizationStatus = extendedSubarea.getSynchronizationStatus();

        return new SubareaInfoDTO(extendedSubarea.getSubareaId(), extendedSubarea.getSeq(), extendedSubarea.getTotalDownloadSize(),
            extendedSubarea.getExtractedSize(), synchronizationStatus, !usersMaps.hasSubarea(extendedSubarea.getSubareaId()), gis);
    }

    /**
     * Keeps this entry's ID, seq, status and deletable flag, and sums both sizes. For example,
     * sizes 10 and 5 give 15, and server lists [a] and [a, b] give a and b once each, in HashSet
     * order instead of input order.
     */
    public SubareaInfoDTO merge(@Nonnull SubareaInfoDTO subareaInfoDTO) {
        Set<String> gisSet = new HashSet<>(this.getGisList());
        gisSet.addAll(subareaInfoDTO.getGisList());

        return new SubareaInfoDTO(this.getSubareaId(), this.getSeq(), this.getDownloadSize() + subareaInfoDTO.getDownloadSize(),
                this.getExtractedSize() + subareaInfoDTO.getExtractedSize(), this.getSynchronizationStatus(), this.getCanBeDeleted(), new ArrayList<>(gisSet));
    }
}
