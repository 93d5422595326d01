/*
 * Shows and hides the UI for an authentication URL, reporting back through an AuthHandlerCallback.
 */
package com.ge.dig.sws.grid.core;

public interface AuthHandler {
    void showAuthenticationUI(final String url, AuthHandlerCallback handlerCallback);
    void hideAuthenticationUI();
}
