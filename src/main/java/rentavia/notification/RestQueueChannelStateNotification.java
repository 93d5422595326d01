/*
 * Builds a `restQueueChannelState` notification from a channel state snapshot. The snapshot is
 * serialized with Jackson and reparsed as an org.json `JSONObject` payload, and the original
 * object stays readable through `getChannelState`. When conversion fails, the error is logged and
 * no payload is set.
 */
package rentavia.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.platform.NotificationBase;

import rentavia.restqueue.model.ChannelState;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueueChannelStateNotification extends NotificationBase<JSONObject> {

    public static final String NAME = "restQueueChannelState";

    @Override
    public String getName() {
        return NAME;
    }

    private static ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger log = LoggerFactory.getLogger(RestQueueServiceResultsNotification.class);

    /**
     * Kept even when JSON conversion fails, so it stays available when the payload was never set.
     */
    private ChannelState channelState;


    public RestQueueChannelStateNotification(ChannelState channelState) {
        this.channelState = channelState;

        try {
            JSONObject jsonStateObj = new JSONObject(objectMapper.writeValueAsString(channelState));
            setPayload(jsonStateObj);
        } catch (Exception e) {
            log.error("Error converting Results Notification Result to json", e);
        }
    }

    public ChannelState getChannelState() {
        return channelState;
    }


}
