/*
 * Posts an anonymous notification, which overrides only its name, through the notification sender
 * of the MobileManager singleton. It uses the back-button name from KeyConstants, so receivers can
 * match it by that name.
 */
package rentavia.key.handler;

import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Map;

public class KeyRequestHandler {

    public static void sendBackButtonPressedNotification() {
        MobileManager.instance().getNotificationSender().postNotification(new NotificationBase<Map<String, Object>> () {
            @Override
            public String getName() {
                return KeyConstants.getBackButtonPressedNotificationName();
            }
        });
    }

}
