/*
 * Drains the rest-queue channels on the calling thread. beginProcessing first reports and extracts
 * the blocking requests of channels that are stopped but not empty. It then keeps asking the
 * handler for a non-empty channel, sends that channel's head request through RestQueueProcessor
 * with retries, and uses the status code to decide whether to pop the request, stop that channel,
 * or stop every channel on a 401. Results and changes in channel state go back to the client as
 * notifications when the channel asks for them. The online flag is set by doRequest and reported
 * by getChannelState.
 */
package rentavia.restqueue;

import com.ge.dig.sws.grid.platform.NotificationSender;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rentavia.common.Constants;
import rentavia.common.DeviceInfo;
import rentavia.notification.RestQueueChannelStateNotification;
import rentavia.restqueue.model.ChannelState;
import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueResponse;
import rentavia.restqueue.model.RestQueueServiceError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueueProcessingService {

    private static final Logger log = LoggerFactory.getLogger(RestQueueProcessingService.class);

    private RestQueueProcessor processor;

    private NotificationSender notificationSender;

    /**
     * Result of the last DeviceInfo.isAuthenticated check in doRequest; false until the first
     * attempt, so a state read before any request reports offline.
     */
    private boolean online = false;

    /**
     * Last state posted for each channel name, used to suppress repeat notifications; only touched
     * inside the synchronized sendChannelStateNotification.
     */
    private Map<String, ChannelState> lastChannelStatesReported = new HashMap();


    public RestQueueProcessingService(RestQueueProcessor processor, NotificationSender notificationSender) {
        this.processor = processor;
        this.notificationSender = notificationSender;
    }

    /**
     * Any exception from either phase, including the RuntimeException doRequest throws on
     * interrupt, is logged here and ends this drain without reaching the caller.
     */
    public void beginProcessing(RestQueueChannelHandler restQueueChannelHolder) {
        try {
            log.debug("Remote service pre-processing service started");
            preProcessMessagesInQueue(restQueueChannelHolder);
            log.debug("Remote service processing service started");
            processMessagesInQueue(restQueueChannelHolder);
        } catch (Exception e) {
            log.error("Unexpected error handling rest queue request intent", e);
        }
        log.debug("Remote service processing service finished");
    }

    /**
     * Gets the channel state, including the current online flag
     * @param channel
     * @return
     */
    public ChannelState getChannelState(RestQueueChannel channel) {
        // A new object on each call, which sendChannelStateNotification then keeps as the last
        // reported state.
        ChannelState state = new ChannelState();
        state.setOnline(online);
        channel.fillState(state);
        return state;
    }

    /**
     * Sends one request up to channel.getMaxAttempts() times and returns the last response, or
     * null when the device is offline or the channel was stopped during a retry delay. Only a
     * response that is neither 2xx nor 401 is retried. With maxAttempts 4 and a 500 every time,
     * the server is called four times with three sleeps in between; a maxAttempts of 0 or less
     * still makes one call, because the loop condition is checked after the body.
     */
    private RestQueueResponse doRequest(RestQueueChannel channel, RestQueueRequest request) {
        int attempt        = 0;
        int maxAttempts    = channel.getMaxAttempts();
        long delay         = Constants.RestQueueService.MIN_DELAY_ON_RETRIES;
        RestQueueResponse response;
        boolean retry;

        do {
            if (++attempt > 1) {
                try {
                    // The delay is held in seconds, hence the factor 1000; the first attempt skips
                    // this whole block.
                    Thread.sleep(Math.round(delay * 1000));  // wait delay in ms before new attempt

                } catch (InterruptedException e) {
                    log.warn("Delay before next try was interrupted for channel {} attempt: {}/{}", channel.getName(), attempt, maxAttempts);
                    // Restores the interrupt flag before the exception unwinds to beginProcessing,
                    // where it is logged and the drain ends.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Unexpected interrupt", e);
                }

                // Checked after sleeping because the channel may have been marked stopped while
                // this thread waited.
                if(channel.isStopped()) {
                    log.debug("The channel was stopped during delay before next try for channel {} attempt: {}/{}", channel.getName(), attempt, maxAttempts);
                    return null;
                }
                // Waits run MIN, 2·MIN, 4·MIN seconds and so on, until MAX_DELAY_ON_RETRIES caps
                // them.
                delay = Math.min(delay * 2, Constants.RestQueueService.MAX_DELAY_ON_RETRIES);               // new delay is the double previous delay but no more 1 minute
            }

            // Re-read on every attempt, so a device that loses authentication between retries
            // stops retrying.
            online = DeviceInfo.isAuthenticated();

            if (!online) {
                log.info("Device is in offline platform=android. Stop processing for channel {} attempt: {}/{}", channel.getName(), attempt, maxAttempts);
                // Only this channel is stopped; every one of its extracted blocking requests is
                // reported with the offline error.
                stopQueueProcessing(RestQueueServiceError.offlineState(), Collections.singletonList(channel), null);
                return null;
            }

            response =  processor.process(request);

            // An authentication failure is not retried
            retry = !authenticationRequired(response) && !isSuccessful(response);
            if (retry)
                log.info("RESPONSE platform=android request failed for channel {} attempt: {}/{} with status code: {}", channel.getName(), attempt, maxAttempts, response.getStatusCode());
        } while (retry && attempt < maxAttempts);

        log.info("RESPONSE platform=android received for channel {} attempt: {}/{}", channel.getName(), attempt, maxAttempts);
        return response;
    }

    private void preProcessMessagesInQueue(RestQueueChannelHandler restQueueChannelHolder) {
        List<RestQueueChannel> channels = restQueueChannelHolder.getChannels();

        for (RestQueueChannel channel : channels) {
            if (!channel.isEmpty() && channel.isStopped()) {
                removeBlockingRequests(RestQueueServiceError.suspendState(), channel, null);
            }
        }
    }

    private void processMessagesInQueue(RestQueueChannelHandler restQueueChannelHolder) {
        RestQueueChannel channel;
        RestQueueResponse response;

        // Each pass handles only the head request of the returned channel, and that request is
        // popped only on the path that does not stop processing.
        while((channel = restQueueChannelHolder.peekNonEmpty()) != null) {
            RestQueueRequest request = channel.peek();

            if (request != null)    {
                response = doRequest(channel, request);
                if (response == null)       // Stop processing due to offline state or if the channel was stopped during doRequest
                    return;

                boolean tokenExpired = authenticationRequired(response);
                boolean success      = isSuccessful(response);

                // If token is expired an auth-failed notification is sent
                // Or if request failed (status code outside 2xx) and we need to stop processing due to on-fail strategy
                boolean stopProcessing = tokenExpired || ( !success && channel.getOnFailStrategy() == OnFailStrategy.Stop );

                log.info("RESPONSE platform=android for channel {}, {}",  channel.getName(), response);

                // The channel's current strategy is copied onto the response before it is stored
                // and sent.
                response.setOnFailStrategy(channel.getOnFailStrategy());

                channel.setLastResponseReceived(response);

                if (channel.isNotifyClient()) {           // Client is notified even if processing will be stopped due to this error
                    if (isSuccessful(response)) {
                        processor.sendResultNotification(response);
                    } else {            // notify error response
                        // Failures reach the client as an endpointError built from the HTTP
                        // status, without the response body.
                        RestQueueServiceError error = RestQueueServiceError.endpointError(response.getStatusCode());
                        processor.sendResultNotification(RestQueueResponse.withoutBody(request, error.getStatusCode(), error.fullMessage(), channel.getOnFailStrategy()));
                    }
                }

                if (tokenExpired) {                    // Token is expired, need to ask user to login

                    processor.sendAuthFailedNotification();

                    // A 401 stops every channel, not just this one, and ends the drain; with a
                    // null exclude id, every extracted blocking request gets an error
                    // notification.
                    stopQueueProcessing(RestQueueServiceError.endpointError(response.getStatusCode()), restQueueChannelHolder.getChannels(), null);
                    return;

                } else if (stopProcessing) {    // Just stop processing this channel due to the failed response

                    log.trace("Stop queue processing, blocking requests will be removed for channel {}", channel.getName());
                    // The current request's id is excluded because the client was already told of
                    // its failure above; other extracted blocking requests still get the error.
                    stopQueueProcessing(RestQueueServiceError.endpointError(response.getStatusCode()), Collections.singletonList(channel), request.getRequestId());

                } else {
                    if(!success && channel.isLogFailures()) {
                        LoggingHelper.logRequestFailure(request, response);
                    }

                    channel.pop();       // We need to get and pop the request after its processed

                    // Once the channel is empty, its strategy falls back to Stop, so a different
                    // strategy set by a client lasts only until the queue drains.
                    if (channel.isEmpty())
                        channel.setOnFailStrategy(OnFailStrategy.Stop);

                    if (channel.isNotifyClient()) {
                        sendChannelStateNotification(channel);
                    }
                }


            }
        }
    }

    /**
     * Called from the drain and from RestQueueService.addRequest and failRequest, and synchronized
     * to guard the HashMap. The first call for a channel name posts, because equals against a
     * missing (null) entry is false; later calls post only when ChannelState.equals reports a
     * change.
     */
    synchronized void sendChannelStateNotification(RestQueueChannel channel) {
        ChannelState channelState = getChannelState(channel);

        ChannelState lastSentState = lastChannelStatesReported.get(channel.getName());
        if(channelState.equals(lastSentState) == false) {
            // only send if there was a change
            notificationSender.postNotification(new RestQueueChannelStateNotification(channelState));
            lastChannelStatesReported.put(channel.getName(), channelState);
        }
    }

    private boolean isSuccessful(RestQueueResponse response) {
        // Inclusive 2xx range: 200 and 299 count, 300 does not; a null response is never
        // successful.
        return response != null && response.getStatusCode() >=  200 && response.getStatusCode() <= 299;
    }

    private boolean authenticationRequired(RestQueueResponse response) {
        // Integer.equals compares values, so any boxed 401 matches; a null response gives false.
        return response != null && response.getStatusCode().equals(401);
    }

    /**
     * Holds the list's monitor while marking each channel stopped and then reporting its blocking
     * requests with the given error.
     */
    private void stopQueueProcessing(RestQueueServiceError error, List<RestQueueChannel> channelsToClear, String excludeRequestId) {
        synchronized (channelsToClear) {
            for (RestQueueChannel channel : channelsToClear) {
                channel.setStopped(true);

                removeBlockingRequests(error, channel, excludeRequestId);

            }
        }
    }

    /**
     * Runs under the channel's monitor, so extraction and the follow-up state notification see the
     * same contents. Each extracted request gets a body-less response carrying the error's status,
     * except one whose id matches excludeRequestId; a null exclude id matches none. These
     * responses carry a null on-fail strategy.
     */
    private void removeBlockingRequests(RestQueueServiceError error, RestQueueChannel channel, String excludeRequestId) {
        synchronized (channel) {
            List<RestQueueRequest> blockingRequests = channel.extractBlockingRequests();

            for (RestQueueRequest blockingRequest : blockingRequests) {
                log.info("Blocking requests {} will be removed for channel {}", blockingRequest.getRequestId(), channel.getName());
                if (channel.isNotifyClient() && !blockingRequest.getRequestId().equals(excludeRequestId)) {
                    processor.sendResultNotification(RestQueueResponse.withoutBody(blockingRequest, error.statusCode, error.fullMessage(), null));
                }
            }

            if (channel.isNotifyClient()) {
                sendChannelStateNotification(channel);
            }
        }
    }


}
