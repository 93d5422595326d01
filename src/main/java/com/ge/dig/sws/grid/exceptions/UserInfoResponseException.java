package com.ge.dig.sws.grid.exceptions;

import java.util.Arrays;

// Ideally the default value of the status code should be 403, it not known otherwise;
// essentially the user is unknown to this system.
public class UserInfoResponseException extends ServiceRequestException {

    // <editor-fold desc="Fields">
    private final int statusCode;
    // </editor-fold desc="Fields">
    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public UserInfoResponseException() {
        // Defaults to 403.
        this(403);
    }

    public UserInfoResponseException(int statusCode) {
        super("Unable to load user data.");
        this.statusCode = statusCode;
    }

    /**
     * Message and status are set first; a cause can then be attached once.
     */
    public UserInfoResponseException(int statusCode, Throwable cause) {
        this(statusCode);

        // The String constructor leaves the cause unset, so initCause works here; a second call
        // would throw IllegalStateException.
        initCause(cause);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="ServiceRequestException Overrides">

    @Override
    public int statusCode() {
        return statusCode;
    }
    // </editor-fold desc="ServiceRequestException Overrides">
    // <editor-fold desc="Common Method Overrides">

    /**
     * Allows for equality comparisons.
     *
     * @param obj an object to compare with
     * @return {@code true} if this equals the object.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserInfoResponseException)) {
            return false;
        }

        UserInfoResponseException theOther = (UserInfoResponseException) obj;

        // Only the status code counts; message and cause are ignored.
        return this.statusCode == theOther.statusCode;
    }

    @Override
    public int hashCode() {
        // Hashes only the status code, matching equals.
        return Arrays.hashCode(new int[] { this.statusCode });
    }
    // </editor-fold desc="Common Method Overrides">
    // </editor-fold desc="Methods">
}
