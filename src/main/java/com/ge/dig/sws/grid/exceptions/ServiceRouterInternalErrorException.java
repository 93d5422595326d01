/*
 * Checked exception with value equality: two instances match when their causes and localized
 * messages are equal, and hashCode combines those same two values.
 */
package com.ge.dig.sws.grid.exceptions;

import java.util.Arrays;

public class ServiceRouterInternalErrorException extends Exception {

    public ServiceRouterInternalErrorException() {
        super();
    }

    public ServiceRouterInternalErrorException(String message) {
        super(message);
    }

    public ServiceRouterInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceRouterInternalErrorException(Throwable cause) {
        super(cause);
    }

    /**
     * Allows for equality comparisons of this exception.
     *
     * @param obj an object to compare with
     * @return {@code true} if this equals the object.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null, and it also lets instances of subclasses compare equal to this
        // one.
        if (!(obj instanceof ServiceRouterInternalErrorException)) {
            return false;
        }

        ServiceRouterInternalErrorException theOther = (ServiceRouterInternalErrorException) obj;
        Throwable thisCause = this.getCause();
        Throwable theOtherCause = theOther.getCause();
        String thisMessage = this.getLocalizedMessage();
        String theOtherMessage = theOther.getLocalizedMessage();

        // A null cause matches only another null cause.
        if (thisCause == null && theOtherCause != null) {
            return false;
        }

        // When this cause is non-null and the other cause is null, equals is normally false, so
        // the comparison fails.
        if (thisCause != null && !thisCause.equals(theOtherCause)) {
            return false;
        }

        // Messages follow the same null rule as causes. One example: built from a cause alone,
        // Throwable sets the message to cause.toString(), so two such exceptions with equal causes
        // also match on message.
        if (thisMessage == null && theOtherMessage != null) {
            return false;
        }

        return (thisMessage == null || thisMessage.equals(theOtherMessage));
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode accepts null elements, so a missing message or cause still hashes, and
        // equal instances get equal hashes.
        return Arrays.hashCode(new Object[] { this.getLocalizedMessage(), this.getCause() });
    }
}
