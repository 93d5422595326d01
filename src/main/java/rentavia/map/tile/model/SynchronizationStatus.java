package rentavia.map.tile.model;

/**
 * Enumeration representing synchronization status.
 */
public enum SynchronizationStatus {
    /**
     * Subarea has not been synchronized to client yet.
     */
    NOT_SYNCHRONIZED,
    /**
     * Subarea has not been initialized yet as it is waiting to be downloaded or extracted.
     */
    UNINITIALIZED,
    /**
     * Subarea is being downloaded or extracted by one or more jobs.
     */
    RUNNING,
    /**
     * Subarea has been synchronized successfully.
     */
    COMPLETE,
    /**
     * Subarea synchronization ended with an error.
     */
    ERROR,
    /**
     * Subarea is being deleted.
     */
    DELETING
}
