/*
 * Wraps a proximity reading's JSON payload in a NotificationBase named with the string
 * ProximitySensorService registers subscriber scripts under.
 */
package com.ge.dig.sws.grid.services;

import com.ge.dig.sws.grid.platform.NotificationBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

/**
 * Notification to send the proximity changes
 *
 */
public class ProximityNotification extends NotificationBase {

	public ProximityNotification(JSONObject proximityEvent) {
		super(proximityEvent);
	}

	@Override
	public boolean equals(Object obj) {
		// Rejects null and other types first; with a constant name, equality comes down to the
		// payloads.
		if (!(obj instanceof ProximityNotification)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		ProximityNotification rhs = (ProximityNotification) obj;
		return new EqualsBuilder().append(getName(), rhs.getName())
				.append(getPayload(), rhs.getPayload()).isEquals();
	}

	@Override
	public int hashCode() {
		// Both HashCodeBuilder seeds must be odd; the same fields as equals are hashed.
		return new HashCodeBuilder(117, 311).append(getPayload()).append(getName()).toHashCode();
	}
	
	@Override
	public String getName() {
		return ProximitySensorService.PROXIMITY_NOTIFICATION_NAME;
	}
}
