/*
 * Contract for requesting a proximity reading and stopping the sensor, answering through
 * ProximityCallback.
 */
package com.ge.dig.sws.grid.services;

/**
 * Interface for ProximityManager.
 *
 */
public interface ProximityManager {
	public void getProximity(ProximityCallback listener);
	public void stopProximity(ProximityCallback listener);
}
