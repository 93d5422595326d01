/*
 * Authentication states, each carrying an integer from 0 to 3, returned by getValue, that matches
 * its declaration position.
 */
package com.ge.dig.sws.grid.core;

public enum AuthStatus {
    NOT_AUTHENTICATED(0),
    AUTHENTICATED_PROCESSING(1),
    AUTHENTICATED_OFFLINE(2),
    AUTHENTICATED_ONLINE(3);

    private final int value;
    AuthStatus(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
