/*
 * Wraps a storage failure in a fixed "Unable to queue request" message and keeps the original
 * cause.
 */
package rentavia.restqueue.model;

public class RestQueueStorageException extends RestQueueServiceException {
    public RestQueueStorageException(Throwable causedBy) {
        super("Unable to queue request", causedBy);
    }
}
