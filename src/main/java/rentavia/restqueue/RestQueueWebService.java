/*
 * Exposes the queue over HTTP under restqueue. A POST adds a request. POST process sets the
 * on-fail strategy, optionally fails a pending request, and restarts processing. GET
 * pendingRequests returns the channel's state. Each instance registers a "me_data" channel with
 * the RestQueueService singleton at construction and works only on that channel, allowing up to
 * four attempts per request.
 */
package rentavia.restqueue;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import rentavia.common.Constants;
import rentavia.restqueue.model.MalformedUrlException;
import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueResponse;
import rentavia.restqueue.model.RestQueueServiceError;
import rentavia.restqueue.model.RestQueueServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestMapping(value = "restqueue")
public class RestQueueWebService {

    private static final Logger log = LoggerFactory.getLogger(RestQueueWebService.class);
    /**
     * Case-insensitive enums apply only to JSON parsing of requests; OnFailStrategy.valueOf in
     * startProcessing still needs the exact constant name.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
    private final RestQueueService restQueueService;
    private final RestQueueChannel channel;

    private static final String channelName = "me_data";
    private static final int channelPriority = Constants.RestQueueConstants.HIGHEST_PRIORITY;

    public RestQueueWebService() {
        try {
            this.restQueueService = RestQueueService.getInstance();
            this.channel = restQueueService.addChannel(channelName, channelPriority, false);
            // Four attempts means at most three retry delays in
            // RestQueueProcessingService.doRequest.
            this.channel.setMaxAttempts(4);

        } catch (RestQueueServiceException ex) {
            log.error("Unable to initialize RestQueueWebService, failed to create a channel", ex);
            // If the channel cannot be created, the constructor throws, so no instance exists
            // without a channel.
            throw new RuntimeException(ex);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "process")
    @RequestCompleteOnReturn
    public void startProcessing(ServiceSession session,
                                @RequestParam(value = "onFail", required = false) String onFailStrategy,
                                @RequestParam(value = "failRequestId", required = false) String failRequestId) {
        if (onFailStrategy != null) {
            // An unknown name throws IllegalArgumentException from valueOf, before any request is
            // failed or processing is started.
            this.channel.setOnFailStrategy(OnFailStrategy.valueOf(onFailStrategy));
        }

        if (failRequestId != null) {
            restQueueService.failRequest(channel, failRequestId);
        }

        // The no-argument form clears the stopped flag on every channel, not just this one.
        restQueueService.startProcessing();
        session.respondWithStatusCodeAndCompleteSession(200);
    }

    @RequestMapping(method = RequestMethod.POST)
    @RequestCompleteOnReturn
    public void addRequest(ServiceSession session) {

        // Starts as an empty request so respondWithError can read its id and situation, which stay
        // unset, when parsing fails.
        RestQueueRequest request = new RestQueueRequest();

        try {
            request = objectMapper.readValue(session.request().rawBody(), RestQueueRequest.class);
            restQueueService.addRequest(channel, request);

            session.respondWithStatusCodeAndBody(200, "");
        } catch (JsonParseException | JsonMappingException ex) {
            log.error("unable to parse request data: " + ex.getMessage(), ex);
            respondWithError(request, RestQueueServiceError.malformedPayload(), session);
        } catch (MalformedUrlException e) {
            log.error("Request url is incorrect: " + e.getMessage(), e);
            // A bad URL surfaces from addRequest only after parsing succeeded, so the host
            // reported here is the parsed one.
            respondWithError(request, RestQueueServiceError.malformedUrl(request.getHost()), session);
        }
        catch (Exception e) {
            log.error("Unexpected exception adding request to queue: " + e.getMessage(), e);
            // Anything else, including exceptions from addRequest other than a bad URL, is
            // answered with the unable-to-queue error.
            respondWithError(request, RestQueueServiceError.unableQueueRequest(), session);
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "pendingRequests")
    @RequestCompleteOnReturn
    public void getState(ServiceSession session) {

        try {
            session.respondWithStatusCodeAndBody(200, objectMapper.writeValueAsString(restQueueService.getChannelState(channel)));
        } catch (Exception e) {
            log.error("Unexpected exception when returning channel state: " + e.getMessage(), e);
            // Any failure in getting or serializing the state is answered with 500 and an empty
            // JSON object.
            session.respondWithStatusCodeAndBody(500, "{}");
        }
    }

    /**
     * The error's status code is used both as the HTTP status and inside the JSON body; if
     * serialization fails, the error is only logged and this method sends no response.
     */
    private void respondWithError(RestQueueRequest request, RestQueueServiceError error, ServiceSession session) {

        RestQueueResponse response = new RestQueueResponse();
        response.setStatusMessage(error.fullMessage());
        response.setStatusCode(error.getStatusCode());
        response.setRequestSituation(request.getRequestSituation());
        response.setRequestId(request.getRequestId());

        try {
            session.respondWithStatusCodeAndBody(error.getStatusCode(), objectMapper.writeValueAsString(response));
        } catch (JsonProcessingException e) {
            log.error("Unexpected exception when serializing response object: " + e.getMessage(), e);
        }
    }

}
