/*
 * Fixed catalog of service errors, each holding an HTTP status, a code of the form RQ-000n and a
 * readable description. The constructor is private, so instances come only from the static
 * factories. fullMessage joins the code and the description for display.
 */
package rentavia.restqueue.model;

import java.util.Formatter;

import rentavia.common.Constants;

public class RestQueueServiceError {
    public final int statusCode;

    public final String code;

    public final String description;

    public int getStatusCode() {
        return statusCode;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds "code: description"; for example, malformedPayload() gives "RQ-0002: Request has
     * malformed payload".
     */
    public String fullMessage() {
        return new Formatter().format("%s: %s", code, description).toString();
    }

    private RestQueueServiceError(int statusCode, String code, String description) {
        this.statusCode = statusCode;
        this.code = code;
        this.description = description;
    }

    public static RestQueueServiceError malformedUrl(String url) {
        // A null url is formatted as the text "null", so the description is always built.
        return new RestQueueServiceError(400, "RQ-0001", new Formatter().format("URL is incorrect: %s", url).toString());
    }

    public static RestQueueServiceError malformedPayload() {
        return new RestQueueServiceError(400, "RQ-0002", "Request has malformed payload");
    }

    public static RestQueueServiceError unableQueueRequest() {
        return new RestQueueServiceError(400, "RQ-0003", "Unable to queue request");
    }

    /**
     * The remote status is passed through as this error's status. For example, endpointError(503)
     * has status 503 and a description ending in "error code 503".
     */
    public static RestQueueServiceError endpointError(int statusCode) {
        return new RestQueueServiceError(statusCode, "RQ-0004",
                new Formatter().format("Unable to complete request, remote endpoint returned Http error code %d", statusCode).toString());
    }

    /**
     * The offline error and the suspended error share the timeout status from Constants and differ
     * only in code and text.
     */
    public static RestQueueServiceError offlineState() {
        return new RestQueueServiceError(Constants.Http.TIMEOUT_STATUS_CODE, "RQ-0005",
                new Formatter().format("Device is offline, unable to complete a request").toString());
    }

    public static RestQueueServiceError suspendState() {
        return new RestQueueServiceError(Constants.Http.TIMEOUT_STATUS_CODE, "RQ-0006",
                new Formatter().format("Device's queue was postponed, unable to complete a request").toString());
    }
}
