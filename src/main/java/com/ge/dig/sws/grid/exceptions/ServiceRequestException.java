package com.ge.dig.sws.grid.exceptions;

/***********************************************************
 *
 *          Super Base Exception for REST errors
 *
 * All REST exceptions should derive from this.  If there
 * are errors that don't relate to a status code, perhaps
 * they should derive from RuntimeException, but try to keep
 * the variety of exceptions down, please.
 *
 ***********************************************************/
public abstract class ServiceRequestException extends Exception {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public ServiceRequestException () { super(); }

    /**
     * Java sets the message to cause.toString(), or null when the cause is null.
     */
    public ServiceRequestException(Throwable cause) {
        super(cause);
    }

    /**
     * A message-only instance has no cause until initCause is called.
     */
    public ServiceRequestException(String message) {
        super(message);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="Status Code">

    /**
     * A status code for a particular exception.
     *
     * This is meant to align with the HTTP status codes but additional ones can be added here
     * also.
     *
     * @return the status code for this message
     * @see {@link java.net.HttpURLConnection}
     */
    public abstract int statusCode();
    // </editor-fold desc="Status Code">
    // </editor-fold desc="Methods">
}
