/*
 * Notification carrying an AuthStatus payload, with value equality: two instances with the same
 * name and payload compare equal and hash alike.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.core.AuthStatus;
import com.ge.dig.sws.grid.platform.NotificationBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AuthenticatedNotification extends NotificationBase<AuthStatus> {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public AuthenticatedNotification(AuthStatus payload) {
        // The payload is set after the implicit base constructor runs, not passed to super;
        // getName is inherited from NotificationBase.
        setPayload(payload);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="Common Method Overrides">

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false before the identity
        // check.
        if (!(obj instanceof AuthenticatedNotification)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        AuthenticatedNotification theOther = (AuthenticatedNotification) obj;

        return new EqualsBuilder().
                append(this.getName(), theOther.getName()).
                append(this.getPayload(), theOther.getPayload()).
                isEquals();
    }

    @Override
    public int hashCode() {
        // Payload and name are appended in the opposite order from equals, but the hash still
        // agrees with equals because both use the same two values.
        return new HashCodeBuilder(117, 311).
                append(this.getPayload()).
                append(this.getName()).
                toHashCode();
    }

    // </editor-fold desc="Common Method Overrides">
    // </editor-fold desc="Methods">

}
