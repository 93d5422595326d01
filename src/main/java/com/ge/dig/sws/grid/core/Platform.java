/*
 * Lookup interface through which SDK code reaches services and UI actions supplied by the host
 * application; PlatformImpl is the singleton implementation that holds them.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.CustomSchemeHandler;
import com.ge.dig.sws.grid.platform.NotificationRegistrar;
import com.ge.dig.sws.grid.platform.NotificationSender;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.WindowView;

import java.io.File;
import java.util.Map;

/**
 * The Platform interface is designed to abstract the platform-dependent layer over the services provided.
 */
@Deprecated
public interface Platform {

	PlatformContext context();

	WindowView windowView();

	CookieStorage getCookieStorage();

	DBManager getDbManager();

	CustomSchemeHandler getCustomSchemeHandler();

	IxnozoConnectionManager connectionManager();

	IxnozoLocalNotificationManager LocalNotificationManager();

	NotificationRegistrar getNotificationRegistrar();

	NotificationSender getNotificationSender();

	/**
	 * data is passed through to the window view; PlatformImpl's one-argument form sends null, and
	 * both forms do nothing when no window view is set.
	 */
	void loadURL(String urlString, Map data);

	void loadURL(String urlString);

	void showAlert(String title, String message, String cancelButtonTitle);

	@SuppressWarnings("unused")
	URLStreamProtocolHandlerFactory getUrlStreamProtocolHandlerFactory();

	/**
	 * PlatformImpl falls back to a fixed relative path when no context is set.
	 */
	File getFilesDirectory();

}
