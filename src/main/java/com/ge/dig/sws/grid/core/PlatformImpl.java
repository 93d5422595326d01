/*
 * Process-wide singleton that stores the services a host application hands to the SDK. Setters
 * store references and getters return them unchanged, so anything never set reads as null. Calls
 * that need a window view return early, or return null, when there is none. The notification
 * registrar and sender both come from NotificationBus.defaultInstance() rather than from fields.
 * cleanup releases the authentication manager, clears every field and drops the singleton, so the
 * next getInstance builds a new, empty object.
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
 * PlatformImpl is the interface to resources provided by the host. It is used by the SDK to request resources managed by the host application.
 */
@Deprecated
public class PlatformImpl implements Platform {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile PlatformImpl instance;

	private PlatformContext context;
	private WindowView windowView;
	private IxnozoConnectionManager ixnozoConnectionManager;
	private CookieStorage cookieStorage;
	private IxnozoLocalNotificationManager localNotificationManager;
	/**
	 * Not part of Platform; it is reached only through the package-private accessors and released
	 * by cleanup.
	 */
	private AuthenticationManager authenticationManager;
	private URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory;
	private DBManager dbManager;

	private PlatformImpl() {

	}

	/**
	 * The unsynchronised first check keeps the common path lock-free; the second check, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static PlatformImpl getInstance() {
		if (instance == null) {
			synchronized (PlatformImpl.class) {
				if (instance == null) {
					instance = new PlatformImpl();
				}
			}
		}
		return instance;
	}

	@Override
	public void loadURL(String urlString, Map data) {
		if (windowView == null) {
			return;
		}
		windowView.loadURL(urlString, data);
	}

	@Override
	public PlatformContext context() {
		return context;
	}

	@Override
	public WindowView windowView() {
		return windowView;
	}

	public void setContext(PlatformContext context) {
		this.context = context;
	}

	public void setWindowView(WindowView windowView) {
		this.windowView = windowView;
	}

	void setCookieStorage(CookieStorage cookieStorage) {
		this.cookieStorage = cookieStorage;
	}

	@Override
	public CookieStorage getCookieStorage() {
		return cookieStorage;
	}

	@Override
	public IxnozoConnectionManager connectionManager() {
		return ixnozoConnectionManager;
	}

	public void setIxnozoConnectionManager(IxnozoConnectionManager ixnozoConnectionManager) {
		this.ixnozoConnectionManager = ixnozoConnectionManager;
	}

	@Override
	public void loadURL(String urlString) {
		loadURL(urlString, null);
	}

	@Override
	public void showAlert(String title, String message, String cancelButtonTitle) {
		if (windowView == null) {
			return;
		}
		windowView.showDialog(title, message, cancelButtonTitle);
	}

	@Override
	public CustomSchemeHandler getCustomSchemeHandler() {
		// Requires a window view. Like loadURL, returns nothing without one.
		if (windowView == null) {
			return null;
		}
		return windowView.customSchemeHandler();
	}

	@Override
	public DBManager getDbManager() {
		return dbManager;
	}

	public void setDbManager(DBManager dbManager) {
		this.dbManager = dbManager;
	}

	@Override
	public NotificationRegistrar getNotificationRegistrar() {
		return NotificationBus.defaultInstance();
	}

	@Override
	public NotificationSender getNotificationSender() {
		return NotificationBus.defaultInstance();
	}

	@Override
	public IxnozoLocalNotificationManager LocalNotificationManager() {
		return localNotificationManager;
	}

	public void setLocalNotificationManager(IxnozoLocalNotificationManager localNotificationManager) {
		this.localNotificationManager = localNotificationManager;
	}

	IxnozoLocalNotificationManager getLocalNotificationManager() {
		return localNotificationManager;
	}

	AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	void setAuthenticationManager(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	public void setUrlStreamProtocolHandlerFactory(URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory) {
		this.urlStreamProtocolHandlerFactory = urlStreamProtocolHandlerFactory;
		// Setting the factory also registers it with URLProtocolHandler, and cleanup goes through
		// this setter with null.
		URLProtocolHandler.registerSelf(urlStreamProtocolHandlerFactory);
	}

	@Override
	public URLStreamProtocolHandlerFactory getUrlStreamProtocolHandlerFactory() {
		return urlStreamProtocolHandlerFactory;
	}

	@Override
	public File getFilesDirectory() {
		// Uses the context's files directory when a context is set; otherwise it returns a fixed
		// relative path, resolved against the working directory.
		PlatformContext context = context();
		if (context != null) {
			return context.getFilesDir();
		}

		// fallback when no context is set
		return new File("data/data/com.couchbase.lite/files");
	}

	public void cleanup() {
		// The authentication manager is cleaned before its reference is dropped, since afterwards
		// nothing here can reach it.
		if (getAuthenticationManager() != null && getAuthenticationManager() instanceof AuthenticationManager) {
			getAuthenticationManager().cleanup();
		}
		setAuthenticationManager(null);

		setContext(null);
		setCookieStorage(null);
		setDbManager(null);
		setLocalNotificationManager(null);
		setIxnozoConnectionManager(null);
		setUrlStreamProtocolHandlerFactory(null);
		setWindowView(null);

		// Code still holding the old instance keeps an object whose fields are all null;
		// getInstance hands out a new one.
		instance = null;
	}

}
