/*
 * A value object pairing a WaitState with an optional message. Equality, hashing and text form are
 * all built from its two public fields.
 */
package com.ge.dig.sws.grid.platform;

import com.ge.dig.sws.grid.enums.WaitState;

import java.util.Arrays;

/**
 * WaitState model object used to hold wait state and messaging.
 */
@SuppressWarnings({"checkstyle:visibilitymodifier"})
public class WaitStateModel {
    // The fields are public and mutable; changing one after the object is placed in a hash-based
    // collection changes its hashCode and can make it unfindable there.
    public WaitState waitState;
    public String message;

    public WaitStateModel(WaitState waitState, String message) {
        this.waitState = waitState;
        this.message = message;
    }

    public boolean equals(Object o) {

        boolean result = false;

        if (o != null) {
            if (o instanceof WaitStateModel) {
                WaitStateModel waitStateModelObject = (WaitStateModel) o;

                // Two null messages count as equal, and a null and a non-null message never do. So
                // (Waiting, null) equals (Waiting, null) but not (Waiting, "").
                boolean messagesEqual = (message == null && waitStateModelObject.message == null)
                        || (message != null && message.equals(waitStateModelObject.message)) ? true : false;

                // The wait states are compared by reference with ==.
                result = (waitStateModelObject.waitState == waitState) && messagesEqual;
            }
        }

        return result;
    }

    public int hashCode() {
        // Arrays.hashCode accepts null elements, so a null state or message still hashes,
        // consistently with equals.
        return Arrays.hashCode(new Object[]{this.waitState, this.message});
    }

    public String toString() {

        // Any state other than Waiting, null included, prints as "not waiting".
        String state = (this.waitState == WaitState.Waiting) ? "waiting" : "not waiting";
        String toString = "WaitState: " + state;

        // A null or empty message is left out, giving just "WaitState: waiting".
        if (this.message != null && this.message.length() > 0) {
            toString += " Message: " + this.message;
        }

        return toString;
    }
}
