/*
 * Builds a `restQueueResults` notification whose payload is a REST queue response converted to an
 * org.json `JSONObject` via Jackson. A null response or a failed conversion leaves the payload
 * unset, and a failed conversion is also logged.
 */
package rentavia.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.platform.NotificationBase;

import rentavia.restqueue.model.RestQueueResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueueServiceResultsNotification extends NotificationBase<JSONObject> {

    public static final String NAME = "restQueueResults";

    private static final Logger log = LoggerFactory.getLogger(RestQueueServiceResultsNotification.class);
    private static ObjectMapper objectMapper = new ObjectMapper();


    @Override
    public String getName() {
        return NAME;
    }


    public RestQueueServiceResultsNotification(RestQueueResponse rqResult) {
        // Null input skips serialization entirely, so the notification is created without a
        // payload rather than with an empty JSON object.
        if(rqResult != null) {
            try {
                JSONObject jsonResponse = new JSONObject(objectMapper.writeValueAsString(rqResult));
                setPayload(jsonResponse);
            } catch (Exception e) {
                log.error("Error converting Results Notification Result to json", e);
            }
        }
    }

}
