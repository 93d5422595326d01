package com.ge.dig.sws.grid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ge.dig.sws.grid.core.notifications.AppLifeCycleNotification;
import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.google.common.eventbus.Subscribe;

public class AndroidConnectivityTypeProvider implements ConnectionTypeProvider {

	private Context androidContext;
	private ConnectivityBroadcastReceiver receiver;
	private boolean registered;

	public AndroidConnectivityTypeProvider(final Context context) {

		this.androidContext = context;

		receiver = new ConnectivityBroadcastReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// A null context skips registration, but getConnectionType() still needs a non-null
		// context.
		if (null != androidContext) {

			androidContext.registerReceiver(receiver, filter);
			registered = true;
		}
	}

	/**
	 * Required instance field that can be set by the ConnectionTypeListener to notify the listener
	 * that the connectivity status has changed
	 */
	private ConnectionTypeChanged connectionTypeChanged;

	/**
	 * Method that can be called to set the ConnectionTypeChanged instance that should be called when
	 * the connectivity status changes
	 *
	 * @param connectionTypeChanged The instance to be called when the connectivity status changes
	 */
	@Override
	public void listenToConnectionType(ConnectionTypeChanged connectionTypeChanged) {

		this.connectionTypeChanged = connectionTypeChanged;
	}

	/*
	 * @see com.ge.dig.sws.grid.core.ConnectionTypeProvider#getConnectionType()
	 */
	@Override
	public ConnectionType getConnectionType() {
		// The active network is queried on every call rather than cached, so the result reflects
		// the moment of the call.
		ConnectivityManager manager = (ConnectivityManager) androidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return getConnectionType(info);
	}

	ConnectionType getConnectionType(NetworkInfo info) {

		// Having no active network and having one that is not yet connected both count as Offline.
		if (null != info && info.isConnected()) {

			IxnozoSDKLogger.trace(this, "Network connection now: " + info.getTypeName());

			// WiMAX is grouped with Wi-Fi and DUN with cell; every other type, such as Ethernet or
			// Bluetooth, is Undetermined.
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
				return ConnectionType.Wifi;

			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
				return ConnectionType.Cell;

			default:
				return ConnectionType.Undetermined;
			}
		} else {

			IxnozoSDKLogger.trace(this, "Device is in offline");
			return ConnectionType.Offline;
		}
	}

	/**
	 * Listen for any application life cycle changes.  This provider is interested in Stop & Destroy changes so it can
	 * disconnect it connectivity/network listener.
	 *
	 * @param notification The notification with the application life cycle enum change
	 */
	@Subscribe
	public void listenForAppLifeCycle(AppLifeCycleNotification notification) {
		AppLifeCycleEnum cycleEnum = notification.getPayload();
		// Only Stop and Destroy end listening; all other life cycle events are ignored.
		if ((cycleEnum == AppLifeCycleEnum.Stop || cycleEnum == AppLifeCycleEnum.Destroy)) {
			if (registered && receiver != null && androidContext != null) {
				IxnozoSDKLogger.debug(this, "Trying unregister connectivity receiver.");
				androidContext.unregisterReceiver(receiver);
				registered = false;
			}
		}
	}

	/**
	 * Inner class so a broadcast can reach the provider's current listener and context.
	 */
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// The listener is called without a null check, so listenToConnectionType() must run
			// before the first connectivity broadcast.
			AndroidConnectivityTypeProvider.this.connectionTypeChanged.typeChanged(AndroidConnectivityTypeProvider.this.getConnectionType());
		}
	}
}
