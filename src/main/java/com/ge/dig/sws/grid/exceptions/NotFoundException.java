package com.ge.dig.sws.grid.exceptions;

/**
 * Reports 404; the no-argument form leaves the message null.
 */
public class NotFoundException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException overrides">

    @Override
    public int statusCode() {
        return 404;
    }
    // </editor-fold desc="ServiceRequestException overrides">
    // </editor-fold desc="Methods">
}
