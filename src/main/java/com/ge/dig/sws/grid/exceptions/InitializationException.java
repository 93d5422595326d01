package com.ge.dig.sws.grid.exceptions;

/**
 * Checked, so callers of start and stop must handle a start-up or shut-down that is refused.
 */
public class InitializationException extends Exception {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">

    public InitializationException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // </editor-fold desc="Methods">

}
