package com.ge.dig.sws.grid.enums;

/**
 * Each constant carries display text that toString returns.
 */
public enum NotificationError {
    NOT_FOUND("NOT_FOUND"),
    INVALID_INPUT("INVALID INPUT"),
    EXCEPTION("Exception occurred"),
    NOT_IMPLEMENTED("Feature not implemented.");

    private String error = null;
    private final String value;

    NotificationError(String str) {
        this.value = str;
    }

    @Override
    public String toString() {
        // Without a reason only the text is shown; with one it reads "text: reason".
        if (error == null) {
            return value;
        }

        return value + ": " + error;
    }

    public NotificationError reason(String str) {
        error = str;
        return this;
    }

}
