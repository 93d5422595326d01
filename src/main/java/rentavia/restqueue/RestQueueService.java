package rentavia.restqueue;

import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.core.notifications.StagedAppLifeCycleEvent;
import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.google.common.eventbus.Subscribe;

import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import rentavia.restqueue.model.ChannelState;
import rentavia.restqueue.model.MalformedUrlException;
import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueServiceException;
import rentavia.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service to process a priority queue of Rest requests on a single background thread.
 * Will forward them one at a time to the endpoint.
 * <p/>
 */
public class RestQueueService {
    private static final Logger log = LoggerFactory.getLogger(RestQueueService.class);
    private static final Logger LOG = LoggerFactory.getLogger(RestQueueService.class);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RestQueueService instance;


    /**
     * One worker thread plus the processing flag means at most one drain runs at a time.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    final ExecutionRunnable executionRunnable = new ExecutionRunnable();
    /**
     * True from submission until the runnable finishes.
     */
    final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * Set by each startProcessing call so a drain that is finishing runs again.
     */
    final AtomicBoolean pendingStart = new AtomicBoolean(false);

    RestQueueProcessingService processingService = new RestQueueProcessingService(new RestQueueProcessor(MobileManager.instance().getNotificationSender()), MobileManager.instance().getNotificationSender());

    private final RestQueueChannelHandler channelHandler = new RestQueueChannelHandler();

    private RestQueueService(){

        // The instance listens for lifecycle events; stopInstance unregisters it.
        MobileManager.instance().getNotificationRegistrar().registerListener(this);

    }


    /**
     * Start completing creates the instance. The start of Stop drops it, so the next getInstance
     * builds a new one with fresh channels.
     */
    @Subscribe
    public void sdkLifecycleChangesListener(StagedAppLifeCycleEvent sdkStatusEvent) {

        if (sdkStatusEvent.getPayload().equals(AppLifeCycleEnum.Start) && sdkStatusEvent.isEventComplete()) {
            getInstance();
        }

        if (sdkStatusEvent.getPayload().equals(AppLifeCycleEnum.Stop) && sdkStatusEvent.isEventStart()) {
            stopInstance();
        }
    }


    /**
     * Returns the instance of this object
     * @return returns the instance
     */
    public static RestQueueService getInstance()  {
        if(instance == null) {
            synchronized (RestQueueService.class) {
                if (instance == null)    {
                    instance = new RestQueueService();

                }
            }
        }

        return instance;
    }

    private void stopInstance()  {

        // Same lock as getInstance, so creation and clearing do not interleave.
        synchronized (RestQueueService.class) {

            MobileManager.instance().getNotificationRegistrar().unRegisterListener(this);
            executor.shutdown();
            if (instance != null)  {
                instance = null;
            }
        }
    }


    /**
     * Adds a channel for devices to send request to. User can add many channels. The
     * higher the priority the higher the event is handled
     * @param channelName The name of this channel
     * @param priority The priority of this channel
     * @return
     */
    public synchronized RestQueueChannel addChannel(String channelName, int priority, boolean general) throws RestQueueServiceException {
        return channelHandler.addChannel(channelName, priority, general);
    }

    /**
     * Adds a request to the channel and starts processing the channel.
     *
     * Throws an exception if the request host is not a valid URL.
     * @param channel
     * @param request
     * @throws RestQueueServiceException
     */
    public void addRequest(RestQueueChannel channel, RestQueueRequest request) throws RestQueueServiceException {

        // A null host is accepted and later resolves to the configured server authority. A
        // non-null host must yield a protocol.
        if (!isUrlValid(request.getHost()))
            throw new MalformedUrlException(request.getHost());

        // Stamped before queuing, so it precedes processedTime.
        request.addTimestamp("requestedTime", System.currentTimeMillis());

        channel.add(request);

        if(channel.isNotifyClient()) {
            processingService.sendChannelStateNotification(channel);
        }

        log.debug("QUEUED platform=android {}", request);

        // Also clears this channel's stopped flag.
        startProcessing(channel);
    }

    /**
     * Fails a pending request by request id. The channel state is
     * sent to client if notifyClient flag was set to true.
     * @param channel
     * @param requestId
     */
    public void failRequest(RestQueueChannel channel, String requestId) {
        channel.failRequest(requestId);

        if(channel.isNotifyClient()) {
            processingService.sendChannelStateNotification(channel);
        }
    }

    /**
     * Stopped flags are cleared first so the drain picks up channels halted by an earlier failure.
     * A null channel restarts every channel. If a drain is already running, no second task is
     * submitted.
     */
    public void startProcessing(RestQueueChannel channel) {
        if (channel != null) {
            channel.setStopped(false);
        } else {        // Start processing for all channels
            for (RestQueueChannel c : channelHandler.getChannels())
                c.setStopped(false);
        }

        pendingStart.set(true);
        if(tryLockProcessing()) {
            executor.execute(executionRunnable);
        }
    }

    public void startProcessing() {
        startProcessing(null);
    }

    /**
     * Return a channel state
     * @param channel
     * @return ChannelState object
     */
    public ChannelState getChannelState(RestQueueChannel channel) {
        return processingService.getChannelState(channel);
    }

    private boolean isUrlValid(String url) {
        if (url != null) {
            try {
                if (HttpUtil.getProtocol(url) == null)
                    return false;
            } catch (MalformedURLException ex) {
               return false;
            }
        }

        return true;
    }

    private boolean tryLockProcessing() {
        // Only the caller that flips false to true submits the runnable.
        return processing.compareAndSet(false, true);
    }

    private void unlockProcessing() {
        processing.set(false);
    }


    private class ExecutionRunnable implements Runnable {

        @Override
        public void run() {
            // A start that came in during the drain runs it again on this worker, which needs no
            // resubmit to an executor that a Stop may have shut down.
            do {
                try {
                    pendingStart.set(false);
                    processingService.beginProcessing(channelHandler);
                } finally {
                    // Released even if processing throws, so a later startProcessing can submit again.
                    unlockProcessing();
                }
            } while (pendingStart.get() && tryLockProcessing());
        }

    }

}
