/*
 * Wraps an orientation JSON payload in a NotificationBase whose name is the string
 * OrientationDetectionService registers subscriber scripts under.
 */
package com.ge.dig.sws.grid.services;

import com.ge.dig.sws.grid.platform.NotificationBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

/**
 * Notification to send the orientation changes
 *
 */
public class OrientationChangeNotification extends NotificationBase {

	public OrientationChangeNotification(JSONObject orientationEvent) {
		super(orientationEvent);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null; because getName is constant, equality comes down
		// to the payloads.
		if (!(obj instanceof OrientationChangeNotification)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		OrientationChangeNotification rhs = (OrientationChangeNotification) obj;
		return new EqualsBuilder().append(getName(), rhs.getName())
				.append(getPayload(), rhs.getPayload()).isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder requires both seeds to be odd; the same fields as equals are hashed.
		return new HashCodeBuilder(117, 311).append(getPayload()).append(getName()).toHashCode();
	}

	@Override
	public String getName() {
		return OrientationDetectionService.ORIENTATION_NOTIFICATION_NAME;
	}
}
