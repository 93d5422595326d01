package com.ge.dig.sws.grid.exceptions;

/**
 * Reports 400; the no-argument form leaves both message and cause null.
 */
public class BadRequestException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public BadRequestException() {
        super();
    }
    public BadRequestException(String msg) {
        super(msg);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException Overrides">

    @Override
    public int statusCode() {
        return 400;
    }
    // </editor-fold desc="ServiceRequestException Overrides">
    // </editor-fold desc="Methods">
}
