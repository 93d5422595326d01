/*
 * Extends the authentication result with an OfflineMode, which tells the caller which offline
 * login UI to show. Each constructor passes status, message and any payload to the matching parent
 * constructor, then stores the mode.
 */
package com.ge.dig.sws.grid.core.authenticationInterface;

import org.json.JSONObject;

/**
 * Offline Authentication Response
 */
public class OfflineAuthenticationResponse extends AuthenticationResponse {
    private final OfflineMode offlineMode;

    public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, OfflineMode offlineMode) {
        // With no payload given, the parent supplies an empty JSON object rather than null.
        super(status, statusMessage);
        this.offlineMode = offlineMode;
    }

    public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, String payload, OfflineMode offlineMode) {
        super(status, statusMessage, payload);
        this.offlineMode = offlineMode;
    }

    public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, JSONObject payload, OfflineMode offlineMode) {
        super(status, statusMessage, payload);
        this.offlineMode = offlineMode;
    }

    public OfflineMode getOfflineMode() {
        return offlineMode;
    }

}
