package com.ge.dig.sws.grid.exceptions;

/**
 * Reports 403, the same code as ForbiddenException; only a message can be supplied.
 */
public class AuthenticationException extends ServiceRequestException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public AuthenticationException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException Overrides">

    @Override
    public int statusCode() {
        return 403;
    }
    // </editor-fold desc="ServiceRequestException overrides">
    // </editor-fold desc="Methods">
}
