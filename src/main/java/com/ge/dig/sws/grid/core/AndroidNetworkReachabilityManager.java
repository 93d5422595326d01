/*
 * Tracks device connectivity and reports it to the ReachabilityManager base class. startListening
 * registers a receiver for connectivity-change broadcasts on the wrapped Context, and
 * stopListening unregisters it. Both are synchronized and check the listening flag, so repeated
 * calls have no further effect. Each broadcast checks whether the active network is connected and
 * sorts the known networks into cell or wifi. The resulting status set goes to
 * receivedReachabilityChange as a notification.
 */
package com.ge.dig.sws.grid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.ge.dig.sws.grid.core.notifications.ReachabilityWatcherNotification;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.HashSet;

import javax.inject.Inject;

public class AndroidNetworkReachabilityManager extends ReachabilityManager {

    private Context wrappedContext;

    private ConnectivityBroadcastReceiver receiver;

    /**
     * Keeps the same receiver from being registered twice or unregistered when it was never
     * registered.
     */
    private boolean listening = false;

    @Inject
    public AndroidNetworkReachabilityManager(Context wrappedContext) {
        this.wrappedContext = wrappedContext;
        this.receiver = new ConnectivityBroadcastReceiver();
    }

    @Override
    public synchronized void startListening() {
        if (!listening) {
            IxnozoSDKLogger.trace(this, "starting listener");
            IntentFilter intentFilter;
            intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            wrappedContext.registerReceiver(receiver, intentFilter);
            listening = true;
        }
    }

    @Override
    public synchronized void stopListening() {
        if (listening) {
            IxnozoSDKLogger.trace(this, "stopping listener");
            // An unregister failure is only printed, and listening is still reset, so a later
            // startListening registers the receiver again.
            try {
                wrappedContext.unregisterReceiver(receiver);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            listening = false;
        }
    }

    /**
     * Builds a set of statuses from all networks, plus exactly one of Internet or Offline.
     * Example: wifi and mobile both present and the device connected gives {Wifi, Internet},
     * because Cell is dropped when Wifi is present. No networks and not connected gives {Offline}.
     */
    private void updateIxnozoReachability(ConnectivityManager connectivityManager, boolean bOnline) {
        ReachabilityStatus status;
        HashSet<ReachabilityStatus> stati = new HashSet<>();

        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            // getNetworkInfo may return null for a network; such entries add no status.
            if (networkInfo == null) {
                continue;
            }

            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_WIMAX:
                status= ReachabilityStatus.Cell;
                stati.add(status);
                break;

            case ConnectivityManager.TYPE_WIFI:
            // VPN counts as Wifi; unlisted types such as ethernet fall to default and add nothing.
            case ConnectivityManager.TYPE_VPN:
                status= ReachabilityStatus.Wifi;
                stati.add(status);
                break;

            default:
                break;
            }
        }

        /* if we have wifi no point setting that we have cell service withal */
        if(stati.contains(ReachabilityStatus.Wifi)) {
            stati.remove(ReachabilityStatus.Cell);
        }

        // The online flag comes from the active network alone, not from the types found above, so
        // a set can hold Offline alongside Wifi or Cell.
        if (bOnline) {
            stati.add(ReachabilityStatus.Internet);
        } else {
            stati.add(ReachabilityStatus.Offline);
        }

        IxnozoSDKLogger.trace(this, "updating super with:" + stati);
        receivedReachabilityChange(new ReachabilityWatcherNotification(stati));
    }

    @Override
    public synchronized boolean isOnline() {
        return isOnline(wrappedContext);
    }

    private boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network counts as offline, as does one that reports it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the Context delivered with the broadcast rather than wrappedContext.
            boolean isOnline = isOnline(context);

            IxnozoSDKLogger.trace(this, "change in connectivity state, bOnline= "+ isOnline);
            updateIxnozoReachability(connectivityManager, isOnline);
        }
    }
}
