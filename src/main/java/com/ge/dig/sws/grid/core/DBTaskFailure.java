/*
 * Describes why a database task failed: a reason code plus an optional message, exception and
 * missing-item kind. Static factories create one instance per reason, and each with method sets a
 * field and returns the same object so calls can chain. Equality and hashing use only the reason.
 */
package com.ge.dig.sws.grid.core;

public class DBTaskFailure {

    public static enum FailureReason {
        NOT_FOUND,
        EXCEPTION_THROWN,
        ERROR_CONDITION,
        BAD_REQUEST,
        CONFLICT,
    }

    public static enum ItemNotFound {
        DATABASE("Database"),
        DOCUMENT("Document"),
        VIEW("View"),
        ATTACHMENT("Attachment");

        private final String value;

        private ItemNotFound(String value) {
            this.value = value;
        }

        /**
         * Prints the display word; for example, DOCUMENT prints Document.
         */
        @Override public String toString() {
            return value;
        }
    }

    public static DBTaskFailure BadRequest() {
        return new DBTaskFailure(FailureReason.BAD_REQUEST);
    }

    public static DBTaskFailure Conflict() {
        return new DBTaskFailure(FailureReason.CONFLICT);
    }

    public static DBTaskFailure NotFound() {
        return new DBTaskFailure(FailureReason.NOT_FOUND);
    }

    public static DBTaskFailure ExceptionThrown() {
        return new DBTaskFailure(FailureReason.EXCEPTION_THROWN);
    }

    public static DBTaskFailure ExceptionThrown(Exception ex) {
        return new DBTaskFailure(FailureReason.EXCEPTION_THROWN).withException(ex);
    }

    public static DBTaskFailure ErrorCondition() {
        return new DBTaskFailure(FailureReason.ERROR_CONDITION);
    }

    /**
     * Has no reason, so when nothing else is set toString falls back to an empty string, and
     * hashCode is 0.
     */
    public static DBTaskFailure empty() {
        return new DBTaskFailure(null);
    }

    private FailureReason reason;
    private String errorMessage;
    private Exception exception;
    private ItemNotFound itemNotFound;

    public DBTaskFailure(FailureReason reason) {
        this.reason = reason;
    }

    /**
     * Picks the first text available: the message, then the exception's localized message, then
     * the reason name. Example: ErrorCondition().withErrorMessage("x") prints x, while a bare
     * NotFound() prints NOT_FOUND.
     */
    @Override public String toString() {
        if (errorMessage != null) {
            return errorMessage;
        }
        else if (exception != null) {
            return exception.getLocalizedMessage();
        }
        else if (reason != null) {
            return reason.name();
        }
        else {
            return "";
        }
    }

    public FailureReason getFailureReason() {
        return this.reason;
    }

    public ItemNotFound getItemNotFound() {
        return this.itemNotFound;
    }

    public Exception getException() {
        return this.exception;
    }

    /**
     * Mutates this instance, so every holder of a shared failure sees the change.
     */
    public DBTaskFailure withErrorMessage(String message) {
        this.errorMessage = message;
        return this;
    }

    public DBTaskFailure withItemNotFound(ItemNotFound item) {
        this.itemNotFound = item;
        return this;
    }

    public DBTaskFailure withException(Exception ex) {
        this.exception = ex;
        return this;
    }

    /**
     * Null-tolerant form: a null failure gives null, so concatenated log text reads null.
     */
    public static String toString(DBTaskFailure failure) {
        if (failure == null) {
            return null;
        }
        return failure.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        else if (!(object instanceof DBTaskFailure)) {
            return false;
        }

        DBTaskFailure failure = (DBTaskFailure)object;
        // Message, exception and item are ignored, so NotFound().withErrorMessage("a") equals
        // NotFound().
        return this.reason == failure.reason;
    }

    @Override
    public int hashCode() {
        return this.reason == null ? 0 : this.reason.hashCode();
    }
}
