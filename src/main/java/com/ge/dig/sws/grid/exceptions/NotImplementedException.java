package com.ge.dig.sws.grid.exceptions;

/**
 * Checked and reports 501; the cause-only form takes its message from cause.toString().
 */
public class NotImplementedException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(Throwable cause) {
        super(cause);
    }

    public NotImplementedException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException Overrides">

    @Override
    public int statusCode() {
        return 501;
    }
    // </editor-fold desc="ServiceRequestException Overrides">
    // </editor-fold desc="Methods">
}
