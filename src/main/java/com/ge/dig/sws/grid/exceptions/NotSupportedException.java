package com.ge.dig.sws.grid.exceptions;

/**
 * Reports 505; the cause-only form takes its message from cause.toString().
 */
public class NotSupportedException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public NotSupportedException() {
        super();
    }
    public NotSupportedException(Throwable cause) {
        super(cause);
    }
    public NotSupportedException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException Overrides">

    @Override
    public int statusCode() {
        return 505;
    }
    // </editor-fold desc="ServiceRequestException Overrides">
    // </editor-fold desc="Methods">
}
