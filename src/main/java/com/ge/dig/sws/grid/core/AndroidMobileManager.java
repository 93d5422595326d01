package com.ge.dig.sws.grid.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.ge.dig.sws.grid.exceptions.InitializationException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.sdk.android.logging.LogCatLogger;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.services.OrientationChangeManagerImpl;

import dagger.ObjectGraph;

public class AndroidMobileManager implements AppLifeCycle {

	private MobileManager mobileManager;
	/**
	 * Volatile, so the double-checked creation in getInstance() publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile AndroidMobileManager instance;
	private Context context;

	private AppStateManager stateManager = new AppStateManager();
	private LowMemoryNotificationsReceiverImpl lowMemReceiver;
	private DeviceStorageBroadcastReceiver storageBroadcastReceiver;

	private DaggerGraphManager getAndroidInjector(final Context context) {

		return new DaggerGraphManager() {

			AndroidMobileManagerModule androidMobileManagerModule;
			ObjectGraph objectGraph;

			@Override
			protected ObjectGraph getApplicationGraph() {

				// The graph is built lazily, once per injector, and reused afterwards.
				if (this.objectGraph == null) {

					androidMobileManagerModule = new AndroidMobileManagerModule(context);
					this.objectGraph = ObjectGraph.create(androidMobileManagerModule);

					// The module keeps a reference back to the graph built from it
					androidMobileManagerModule.setGraph(this.objectGraph);
				}

				return this.objectGraph;
			}

			@Override
			void updateAuthenticationManager(AuthenticationManager manager) {
				// Forces the graph to be built first, because the module only exists once the
				// graph has been created.
				getApplicationGraph();
				this.androidMobileManagerModule.setAuthenticationManager(manager);

			}

			@Override
			void updateViewInterface(ViewInterface vi) {
				getApplicationGraph();
				this.androidMobileManagerModule.setViewInterface(vi);
			}

		};
	}

	private AndroidMobileManager() {
	}

	public static AndroidMobileManager getInstance() {
		// Double-checked so the lock is taken only while the instance is still missing.
		if (instance == null) {

			synchronized (AndroidMobileManager.class) {

				if (instance == null) {

					instance = new AndroidMobileManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns the service router of the current instance's mobile manager
	 */
	public ServiceRouter serviceRouter() {
		// Reads through the static instance, so this fails once stop() has cleared it.
		return AndroidMobileManager.instance.mobileManager.serviceRouter;
	}

	/**
	 * Starts the framework
	 *
	 * @throws InitializationException
	 */
	public void start() throws InitializationException {

		mobileManager.start();
	}

	/**
	 * Stops the framework
	 *
	 * @throws InitializationException
	 */
	public void stop() throws InitializationException {

		// The framework is stopped and cleaned up before the references are dropped; afterwards
		// getInstance() creates a new instance that is not yet initialized.
		mobileManager.stop();
		mobileManager.cleanup();
		mobileManager = null;
		cleanup();

	}

	private void cleanup() {

		AndroidMobileManager.instance = null;

	}

	/**
	 * Indicates whether or not the instance is already running
	 */
	public boolean isRunning() {

		if (this.mobileManager == null) {
			return false;
		}

		return this.mobileManager.getState() == MobileManager.PMMState.STARTED;
	}

	CookieStorage cookieStorage() {
		// Fails after stop(), since mobileManager is null by then.
		return this.mobileManager.cookieStorage;
	}

	MobileManager mobileManager() {
		return this.mobileManager;
	}

	/**
	 * Initializes the singleton with the given context and view interface.
	 *
	 * @param context
	 *            The Android application
	 * @param vc
	 *            A view interface
	 * @return The singleton Manager
	 * @deprecated Use getInstance() and initialize(Context, ViewInterface) instead
	 */
	@Deprecated
	public static AndroidMobileManager instance(Context context, ViewInterface vc) {

		getInstance().initialize(context, vc);

		return AndroidMobileManager.instance;
	}

	public void initialize(Context context, ViewInterface vc) {

		this.context = context;

		// Repeat calls only replace the context; all other setup happens once per instance.
		if (this.mobileManager == null) {

			// Sets a global static path that applies to the whole configuration, not only to this
			// instance.
			IxnozoMobileConfiguration.baseAssetFolderPath = "android_asset";

			// init Dagger / provider methods, but send it through as an argument
			DaggerGraphManager daggerGraphManager = this.getAndroidInjector(context);

			this.mobileManager = MobileManager.instance();
			this.mobileManager.setViewInterface(vc);
			this.mobileManager.setDaggerGraphManager(daggerGraphManager);
			this.mobileManager.setLogger(new LogCatLogger());

			// Set up the version addendum from the application context.
			com.ge.dig.sws.grid.sdk.android.Version.setupVersionAddendum(context);

			// Receivers for low memory and device storage notifications
			this.lowMemReceiver = new LowMemoryNotificationsReceiverImpl();
			this.storageBroadcastReceiver = new DeviceStorageBroadcastReceiver();
		}
	}

	/*
	 * @see com.ge.dig.sws.grid.core.AppLifeCycle#onStart()
	 */
	@Override
	public void onStart() {
		this.stateManager.handleStateChange(AppLifeCycleEnum.Start);
		if (mobileManager != null) {
			// Any authentication in progress is cancelled every time the app starts.
			this.mobileManager.cancelAuthentication();
		}
	}

	/*
	 * @see com.ge.dig.sws.grid.core.AppLifeCycle#onResume()
	 */
	@Override
	public void onResume() {
		this.stateManager.handleStateChange(AppLifeCycleEnum.Resume);
		// Needs the context from initialize() first. Registering here and unregistering in onPause
		// requires resume and pause to come in pairs.
		registerStorageBroadcastReceiver();
	}

	/*
	 * @see com.ge.dig.sws.grid.core.AppLifeCycle#onPause()
	 */
	@Override
	public void onPause() {
		this.stateManager.handleStateChange(AppLifeCycleEnum.Pause);
		// An onPause without a matching onResume unregisters a receiver that is not registered,
		// which Android rejects with an exception.
		unregisterStorageBroadcastReceiver();
	}

	/*
	 * @see com.ge.dig.sws.grid.core.AppLifeCycle#onStop()
	 */
	@Override
	public void onStop() {
		this.stateManager.handleStateChange(AppLifeCycleEnum.Stop);
	}

	/*
	 * @see com.ge.dig.sws.grid.core.AppLifeCycle#onDestroy()
	 */
	@Override
	public void onDestroy() {
		this.stateManager.handleStateChange(AppLifeCycleEnum.Destroy);
	}

	/*
	 * @see com.ge.dig.sws.grid.core.AppLifeCycle#onConfigurationChanged(java.lang.Object)
	 */
	@Override
	public void onConfigurationChanged(Object newConfig) {
		// Objects that are not a Configuration are ignored.
		if (newConfig instanceof android.content.res.Configuration) {
			android.content.res.Configuration config = (android.content.res.Configuration) newConfig;
			OrientationChangeManagerImpl.getInstance().handleOrientationChange(config.orientation);
			
			// We'll go ahead and update the config part of the version addendum in case the configuration changes
			android.content.res.Resources res = android.content.res.Resources.getSystem();
			if (res != null) {
				com.ge.dig.sws.grid.sdk.android.Version.updateVersionAddendum(res.getConfiguration());
			}
		}
	}

	/**
	 * Notification from the system that generic and app memory is running low.
	 */
	public void onLowMemory() {

		// Requires initialize() first, because the receiver is created there; the same holds for
		// onTrimMemory().
		this.lowMemReceiver.onLowMemory();

	}

	/**
	 * Notification from the system that local app memory is running low (you should
	 * be close to getting a 'onLowMemory()' call)
	 */
	public void onTrimMemory(int level) {

		this.lowMemReceiver.onTrimMemory(level);

	}

	/**
	 * Register broadcast receiver to detect low device space.
	 */
	private void registerStorageBroadcastReceiver() {
		IxnozoSDKLogger.trace(this, "Registering DeviceStorageBroadcastReceiver.");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);

		this.context.registerReceiver(this.storageBroadcastReceiver, intentFilter);
	}

	/**
	 * Un-register the broadcast receiver to detect low device storage space.
	 */
	private void unregisterStorageBroadcastReceiver() {

		IxnozoSDKLogger.trace(this, "Un-registering DeviceStorageBroadcastReceiver.");

		this.context.unregisterReceiver(this.storageBroadcastReceiver);
	}
}
