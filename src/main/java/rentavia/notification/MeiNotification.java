/*
 * Wraps a MEI request in a `meiRequest` notification whose payload map holds the caller's request
 * id and the request as a JSON object. The request is serialized with Jackson and reparsed into an
 * org.json `JSONObject`. If that conversion fails, the error is logged and the map is still set as
 * the payload.
 */
package rentavia.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.HashMap;
import java.util.Map;

import rentavia.mei.model.MeiRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for constructing notification
 */
public class MeiNotification extends NotificationBase<Map<String, Object>> {

    private static final String MEI_REQUEST_NOTIFICATION_NAME = "meiRequest";

    private static final Logger log = LoggerFactory.getLogger(MeiNotification.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public MeiNotification(String requestId, MeiRequest request) {
        HashMap<String, Object> payload = new HashMap<>();
        // `requestId` is put before the conversion that can throw, so a failed conversion leaves a
        // payload holding only `requestId`, with no `request` key.
        try {
            payload.put("requestId", requestId);
            payload.put("request", new JSONObject(objectMapper.writeValueAsString(request)));
        } catch (Exception e) {
            log.error("Unable to build mei the notification payload", e);
        }
        setPayload(payload);
    }

    @Override
    public String getName() {
        return MEI_REQUEST_NOTIFICATION_NAME;
    }
}
