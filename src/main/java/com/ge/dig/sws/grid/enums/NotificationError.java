package com.ge.dig.sws.grid.enums;

/**
 * Each constant carries display text that toString returns.
 */
public enum NotificationError {
    NOT_FOUND("NOT_FOUND"),
    INVALID_INPUT("INVALID INPUT"),
    EXCEPTION("Exception occurred"),
    NOT_IMPLEMENTED("Feature not implemented.");

    // Kept per thread, because the constants are shared and each caller sets its reason just
    // before passing the constant on.
    private final ThreadLocal<String> error = new ThreadLocal<>();
    private final String value;

    NotificationError(String str) {
        this.value = str;
    }

    @Override
    public String toString() {
        // Without a reason only the text is shown; with one it reads "text: reason".
        if (error.get() == null) {
            return value;
        }

        return value + ": " + error.get();
    }

    public NotificationError reason(String str) {
        error.set(str);
        return this;
    }

}
