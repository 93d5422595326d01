package com.ge.dig.sws.grid.exceptions;

/**
 * Only the implicit constructor exists, so it never carries a message or cause; reports 405.
 */
public class MethodNotAllowedException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException overrides">

    @Override
    public int statusCode() {
        return 405;
    }
    // </editor-fold desc="ServiceRequestException overrides">
    // </editor-fold desc="Methods">
}
