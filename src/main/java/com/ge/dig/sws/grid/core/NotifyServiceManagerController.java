/*
 * Operations exposed through the static NotifyServiceManager.controller: start and stop capture,
 * and check for a subscription.
 */
package com.ge.dig.sws.grid.core;

interface NotifyServiceManagerController {

    public void startNotificationsCapture();

    public void stopNotificationsCapture();

    public boolean hasListenerForName(String name);

}
