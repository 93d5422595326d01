/*
 * Writes a multi-line report of a failed REST queue request, combining request fields with the
 * response's status code. It never lets an exception escape to the caller.
 */
package rentavia.restqueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Formatter;

import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingHelper {

    private static final Logger log = LoggerFactory.getLogger(LoggingHelper.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Placeholders are filled in order: id, status code as `%d`, situation JSON, verb, host,
     * service, path, query, then data JSON, each separated by `%n` line breaks.
     */
    private static final String LOG_FORMAT =
            "REST Queue request (id=%s) failed:%n" +
            "httpCode = %d%n" +
            "requestSituation = %s%n" +
            "verb = %s%n" +
            "host = %s%n" +
            "service = %s%n" +
            "path = %s%n" +
            "query = %s%n" +
            "data:%n%s%n";

    /**
     * With both arguments present, it logs the formatted report at info level; otherwise it logs
     * the null pair at error level. Any exception from serialization or formatting is caught and
     * dropped.
     */
    public static void logRequestFailure(RestQueueRequest request, RestQueueResponse response) {
        try {
            if (request != null && response != null) {
                // A missing situation or data is rendered as an empty string rather than the JSON
                // text `null`, leaving that line of the report blank.
                String requestSituation = request.getRequestSituation() != null ?
                        mapper.writeValueAsString(request.getRequestSituation()) : "";
                String requestData = request.getData() != null ? mapper.writeValueAsString(request.getData()) : "";
                String message = new Formatter().format(LOG_FORMAT, request.getRequestId(),
                        response.getStatusCode(), requestSituation, request.getVerb().toString(),
                        request.getHost(), request.getService(), request.getPath(),
                        request.getQuery(), requestData).toString();
                log.info(message);
            } else {
                log.error("Cannot log failed request. Request={}, Response={}", request, response);
            }
        } catch (Exception e) {
        }
    }
}
