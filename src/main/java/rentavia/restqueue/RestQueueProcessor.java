/*
 * Turns one queued request into an HTTP call and wraps the outcome in a RestQueueResponse for
 * RestQueueProcessingService, which also uses the two notification methods to post results and
 * auth failures through the NotificationSender. process builds the connection from the request.
 * When the request has no host, it falls back to https and the configured server authority. It
 * stamps processed and received times on the request and the response.
 */
package rentavia.restqueue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.platform.NotificationSender;

import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicReference;

import rentavia.common.HttpClient;
import rentavia.common.HttpConnectionBuilder;
import rentavia.common.RentaviaProperties;
import rentavia.common.SecureStorage;
import rentavia.notification.AuthFailedNotification;
import rentavia.notification.RestQueueServiceResultsNotification;
import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueResponse;
import rentavia.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read a RestRequest from the queue and forward it to the server using an HTTP request.
 *
 * Returns a RestResponse object to be turned into a JSON object.
 *
 */
public class RestQueueProcessor {
    private static final Logger log = LoggerFactory.getLogger(RestQueueProcessor.class);
    private static final RentaviaProperties properties = RentaviaProperties.instance();

    private static final ObjectMapper objectMapper   = new ObjectMapper();
    private static SecureStorage secureStorage       = SecureStorage.create();


    private NotificationSender notificationSender;

    /**
     * Package-private; instances are created by the RestQueueService
     */

    RestQueueProcessor(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    /**
     * Sends the request over HTTP and builds a RestQueueResponse from the result
     * @param request
     */
    public RestQueueResponse process(final RestQueueRequest request) {
        RestQueueResponse response = new RestQueueResponse();
        request.addTimestamp("processedTime", System.currentTimeMillis());

        int defaultStatusCode = 500;
        // Seeded with 500, so the response still carries 500 if building or sending throws before
        // a handler fires. The AtomicReference lets the anonymous handler store its result from
        // inside its callbacks.
        AtomicReference<HttpClient.HTTPResponse> httpResponse = new AtomicReference<>(new HttpClient.HTTPResponse(defaultStatusCode, null));

        try {

            // The body is serialized only when data is present and does not report isNull(); the
            // timeout property is in seconds and is converted to milliseconds.
            HttpConnectionBuilder httpConnectionBuilder = HttpConnectionBuilder.create()
                    .setScheme(getProtocol(request))
                    .setHostname(getHost(request.getHost()))
                    .setMethod(request.getVerb())
                    .addHeader("Content-Type", "application/json")
                    .setPath(HttpUtil.joinAndNormalizePath(request.getService(), request.getPath()))
                    .setQuery(request.getQuery())
                    .setUrlTimeoutMs(properties.getRestUrlTimeoutSecs() * 1000)
                    .setBody(request.getData() != null && !request.getData().isNull() ? objectMapper.writeValueAsString(request.getData()) : null);

            // try-with-resources closes the client once doRequest has returned and the handler has
            // stored its result.
            try (HttpClient httpClient = new HttpClient(httpConnectionBuilder)) {
                httpClient.doRequest(true, new HttpClient.HTTPResponseHandler() {
                    @Override
                    public void onError(HttpClient.HTTPResponse errResponse) {
                        log.error("Unable to refresh auth token in process - Status code: {}", errResponse.statusCode);

                        // The error response replaces the 500 default, so its own status code is
                        // reported.
                        httpResponse.set(errResponse);
                    }

                    @Override
                    public void onSuccess(HttpClient httpClient) {
                        // Success keeps both the status code and the body text; the body is parsed
                        // into a JSON tree below.
                        httpResponse.set(new HttpClient.HTTPResponse(httpClient.getStatusCode(), httpClient.getResponseAsJsonString()));
                    }
                });
            }

            log.info("SUBMITTED platform=android {}", request);
            response.addTimestamp("receivedTime", System.currentTimeMillis());
            response.addTimestamps(request.getTimestamps());

            // If the body is not valid JSON, readTree throws into the catch below, but the stored
            // status code is still used, so a 200 with an unparseable body comes back as 200 with
            // no body.
            if (httpResponse.get().response != null)
                response.setResponse(objectMapper.readTree(httpResponse.get().response));

        } catch (Exception ex) {
            log.error("Error posting request ", ex);
            log.debug(request.toString());
        }

        // A stored response with a null status code falls back to 500.
        response.setStatusCode(httpResponse.get().statusCode != null ? httpResponse.get().statusCode : defaultStatusCode);
        response.setRequestId(request.getRequestId());
        response.setRequestSituation(request.getRequestSituation());

        return response;
    }

    public void sendResultNotification(RestQueueResponse response) {
        notificationSender.postNotification(new RestQueueServiceResultsNotification(response));
    }

    public void sendAuthFailedNotification() {
        notificationSender.postNotification(new AuthFailedNotification());
    }

    private String getProtocol(RestQueueRequest request) throws MalformedURLException {
        // With a host, the scheme comes from the host string, and a MalformedURLException from it
        // lands in process's catch.
        return (request.getHost() == null ? "https" : HttpUtil.getProtocol(request.getHost()));
    }

    private String getHost(String requestHost) {
        return (requestHost == null ? properties.getServerAuthority() : requestHost);
    }
}
