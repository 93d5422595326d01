/*
 * Holds the back-button notification name that KeyRequestHandler posts, readable only through its
 * getter.
 */
package rentavia.key.handler;

public class KeyConstants {

    private static final String BACK_BUTTON_PRESSED_NOTIFICATION_NAME = "BackButtonPressed";

    public static String getBackButtonPressedNotificationName() {
        return BACK_BUTTON_PRESSED_NOTIFICATION_NAME;
    }

}
