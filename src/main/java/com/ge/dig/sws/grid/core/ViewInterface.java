/*
 * Supplies a view's platform context, default preferences, window view and auth handler to core
 * code.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.WindowView;

import java.util.Map;

public interface ViewInterface {

	PlatformContext getContext();
	Map<String, Object> getDefaultPreferences();
	WindowView getWindowView();
	AuthHandler getAuthHandler();
}
