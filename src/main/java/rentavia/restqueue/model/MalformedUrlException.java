/*
 * A checked queue-service exception that keeps the rejected URL both in its message and in a
 * public final field.
 */
package rentavia.restqueue.model;

public class MalformedUrlException extends RestQueueServiceException {
    public final String url;

    public MalformedUrlException(String url) {
        super("Malformed url " + url);
        this.url = url;
    }
}
