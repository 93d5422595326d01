/*
 * Unchecked exception for repeated initialization; the no-argument form supplies a default
 * message, and the other form takes the caller's message.
 */
package com.ge.dig.sws.grid.exceptions;

public class AlreadyInitializedException extends RuntimeException {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">

    public AlreadyInitializedException() {
        super("Item has already been initialized");
    }

    public AlreadyInitializedException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // </editor-fold desc="Methods">

}
