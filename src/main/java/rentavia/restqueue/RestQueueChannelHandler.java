/*
 * Holds all REST queue channels in a list sorted by descending priority, plus a name map for
 * lookup. `peekNonEmpty` uses that order to choose which channel to serve next. Every public
 * method synchronizes on the handler, so the list and map change together.
 */
package rentavia.restqueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rentavia.restqueue.model.RestQueueServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueueChannelHandler {

    private static final Logger log = LoggerFactory.getLogger(RestQueueChannelHandler.class);

    /**
     * All channels in existence, highest priority first.
     */
    private final List<RestQueueChannel> channels = new ArrayList<>();
    private final Map<String, RestQueueChannel> channelMap = new HashMap<>();

    public synchronized RestQueueChannel addChannel(String name, int priority, boolean general) throws RestQueueServiceException {
        // A duplicate name returns the registered channel as is; the priority and `general`
        // arguments of the new call are ignored.
        RestQueueChannel existingChannel = channelMap.get(name);
        if (existingChannel != null) {
            log.info("Channel already exists, returning the existing channel: {}", name);
            return existingChannel;
        }

        // The constructor loads persisted entries; if it throws, nothing is added to either
        // collection.
        RestQueueChannel channel = new RestQueueChannel(name, priority, general);
        channels.add(channel);
        channelMap.put(name, channel);

        // Re-sorted after every insertion. Higher priority comes first, and because
        // `Collections.sort` is stable, equal priorities keep insertion order; priorities 1, 5, 3
        // end up as 5, 3, 1.
        Collections.sort(channels, new Comparator<RestQueueChannel>() {
            @Override
            public int compare(RestQueueChannel o1, RestQueueChannel o2) {
                return Integer.compare(o2.getPriority(), o1.getPriority());
            }
        });
        return channel;
    }

    /**
     * Returns a copy of the list taken under the lock, highest priority first.
     */
    public synchronized List<RestQueueChannel> getChannels() {
        return new ArrayList<>(channels);
    }

    /**
     * Returns the highest-priority channel that has entries and is not stopped, or null if there
     * is none.
     */
    public synchronized RestQueueChannel peekNonEmpty() {
        for (RestQueueChannel channel : channels) {
            if (!channel.isEmpty() && !channel.isStopped()) {
                return channel;
            }
        }
        return null;
    }
}
