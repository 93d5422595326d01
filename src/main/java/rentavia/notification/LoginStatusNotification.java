/*
 * Declares the notification for the `internalLoginPageStatus` event, which carries a
 * string-to-string map passed straight to the base constructor as its payload.
 */
package rentavia.notification;

import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Map;

/**
 * Notification class for the 'internalLoginPageStatus' event.
 */
public class LoginStatusNotification extends NotificationBase<Map<String, String>> {

    public static final String NOTIFICATION_NAME = "internalLoginPageStatus";

    public LoginStatusNotification(Map<String, String> msgMap) {
        super(msgMap);
    }

    @Override
    public String getName() {
        return NOTIFICATION_NAME;
    }
}
