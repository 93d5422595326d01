/*
 * Callback receiving the set of reachability statuses from a status check.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.enums.ReachabilityStatus;

import java.util.Set;

public interface ConnectivityCallBack {
  void connectivityStatus(Set<ReachabilityStatus> status);
}
