/*
 * Base checked exception for the queue service. The URL and storage exceptions extend it, and its
 * constructors take a message with a cause, a message alone, or nothing.
 */
package rentavia.restqueue.model;

public class RestQueueServiceException extends Exception {
    public RestQueueServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RestQueueServiceException(String detailMessage) {
        super(detailMessage);
    }

    public RestQueueServiceException() {
    }
}
