/*
 * Service request exception that reports status code 403, with or without a message.
 */
package com.ge.dig.sws.grid.exceptions;

public class ForbiddenException extends ServiceRequestException {

    public ForbiddenException() {
        super();
    }

    public ForbiddenException(String msg) {
        super(msg);
    }

    @Override
    public int statusCode() {
        return 403;
    }

}
