package com.ge.dig.sws.grid.exceptions;

/**
 * Reports 500; the cause-only form takes its message from cause.toString().
 */
public class InternalServerErrorException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public InternalServerErrorException() {
        super();
    }

    public InternalServerErrorException(Throwable cause) {
        super(cause);
    }

    public InternalServerErrorException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException Overrides">

    @Override
    public int statusCode() {
        return 500;
    }
    // </editor-fold desc="ServiceRequestException Overrides">
    // </editor-fold desc="Methods">
}
