/*
 * Declares what a window hosting web apps provides: URL loading, a one-button dialog, JSON
 * notification replies, wait-state access and a scheme handler.
 */
package com.ge.dig.sws.grid.platform;

import java.util.Map;

/**
 * Window view interface used for loading WebApps.
 */
public interface WindowView {
    void loadURL(String url, Map options);

    void showDialog(String title, String message, String buttonTitle);

    void receiveAppNotification(String replyJSONString);

    WaitStateModel waitState();

    void updateWaitState(WaitStateModel waitState);

    CustomSchemeHandler customSchemeHandler();
}
