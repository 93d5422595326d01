/*
 * Contract for asking connection status, answered through a callback rather than a return value.
 */
package com.ge.dig.sws.grid.core;

public interface ConnectionManager {
  void getConnectionStatus(ConnectivityCallBack connectivityCallBack);
}
