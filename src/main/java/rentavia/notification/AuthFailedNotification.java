/*
 * Declares the notification raised for the `authTokenLost` event and reports that event name from
 * `getName`.
 */
package rentavia.notification;

import com.ge.dig.sws.grid.platform.NotificationBase;

import org.json.JSONObject;

/**
 * Notification class for the 'authTokenLost' event.
 */
public class AuthFailedNotification extends NotificationBase<JSONObject> {

	public static final String NAME = "authTokenLost";

	@Override
	public String getName() {
		return NAME;
	}
}
