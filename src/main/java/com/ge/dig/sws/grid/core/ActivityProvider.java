package com.ge.dig.sws.grid.core;

import android.app.Activity;

/**
 * Exposes information from the Android Activity superclass that might be needed
 * for injection
 */
interface ActivityProvider {

	/**
	 * Package-private interface, so only types in this package can implement or call it.
	 */
	Activity currentActivity();

}
