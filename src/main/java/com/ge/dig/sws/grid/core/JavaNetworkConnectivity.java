package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.AuthenticatedNotification;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is a {@link ConnectionTypeProvider} implementation using network interfaces
 * of the device. It queries the {@link NetworkInterface} of the device and then
 * checks whether the first address of an active interface is reachable. Returns
 * Offline if no such address can be reached.
 */
class JavaNetworkConnectivity extends ReachabilityManager implements ConnectionTypeProvider {
  ConnectionTypeProvider.ConnectionTypeChanged connectionTypeChanged;
  private ScheduledExecutorService executor;
  private long watchTimeInterval;
  private TimeUnit timeUnit;
  private boolean started;

  /**
   *
   * @param watchInterval the frequency to query the connection state
   * @param units time units for watchInterval TimeUnit.SECONDS - TimeUnit.MILLISECONDS etc
   */
  JavaNetworkConnectivity(long watchInterval, TimeUnit units) {
    // start network connectivity when Session is authenticated
    IxnozoSDKLogger.trace("JavaNetworkConnectivity watchInterval === " + watchInterval);

    // A single thread means polls never overlap. A slow poll delays the next one instead of
    // running alongside it.
    executor = Executors.newScheduledThreadPool(1);

    // The interval is stored in milliseconds, e.g. 5 SECONDS becomes 5000.
    this.watchTimeInterval = units.toMillis(watchInterval);
    this.timeUnit = units;
  }

  @Subscribe
  public void authenticationComplete(AuthenticatedNotification authenticatedNotification) {
    start();
  }

  boolean isStarted() {
    return started;
  }

  void start() {
    // Only the first call schedules polling; later calls return immediately.
    if (started) {
      return;
    }

    if (executor.isShutdown()) {
      executor = Executors.newScheduledThreadPool(1);
    }
    started = true;
    // The first poll runs immediately. A zero or negative interval makes scheduleAtFixedRate
    // throw, and that is only logged here.
    try {
      // watchTimeInterval is held in milliseconds
      executor.scheduleAtFixedRate(this::queryConnectionState, 0, watchTimeInterval, TimeUnit.MILLISECONDS);
    } catch (Throwable throwable) {
      IxnozoSDKLogger.error(this, "Could not query Connection State due to error: " + throwable.getLocalizedMessage(), throwable);
    }
  }

  void stop() {
    // shutdownNow ends the executor permanently. A later start() creates a new executor before
    // scheduling again.
    executor.shutdownNow();
    started = false;
  }

  /**
   * Queries underlying interfaces for the connection status of the default
   * interface.
   */
  private void queryConnectionState() {
    IxnozoSDKLogger.trace(this, "Java network detection ping... for every " + watchTimeInterval);

    // The listener is read once so the null check and the call use the same reference.
    ConnectionTypeChanged listener = connectionTypeChanged;
    if (listener != null) {
      // The listener is notified on every poll, not only when the type changes.
      listener.typeChanged(getConnectionType());
    }
  }

  @Override
  public void listenToConnectionType(ConnectionTypeChanged connectionTypeChanged) {
    this.connectionTypeChanged = connectionTypeChanged;
  }

  @Override
  public ConnectionType getConnectionType() {
    boolean found = false;
    try {
      Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
      if (e == null) {
        return ConnectionType.Offline;
      }

      List<NetworkInterface> interfaces = Collections.list(e);
      for (NetworkInterface ni : interfaces) {
        if (
                ni.isUp() && !ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual() && !"awdl0".equals(ni.getName())
        ) {
          // Only the first address of each qualifying interface is probed.
          Enumeration<InetAddress> addresses = ni.getInetAddresses();
          if (!addresses.hasMoreElements()) {
            continue;
          }
          InetAddress i = addresses.nextElement();
          try {
            // Each probe may wait up to 4000 ms, so a single poll can take 4 s per candidate
            // interface.
            found = i.isReachable(4000);
          } catch (IOException e1) {
            IxnozoSDKLogger.trace(this, "could not reach host with interface: " + i);
          }
          if (found) {
            break;
          }
        }
      }
    } catch (SocketException e) {
      IxnozoSDKLogger.trace(this, "Encountered Socket exception during query of network interfaces", e);
    }

    // A reachable address reports Undetermined rather than a specific type. No reachable address,
    // or a SocketException before one is found, reports Offline.
    return found ? ConnectionType.Undetermined : ConnectionType.Offline;
  }
}
