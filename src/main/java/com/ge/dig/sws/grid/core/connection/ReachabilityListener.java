/*
 * Callback contract that hands a listener the current set of reachability statuses.
 */
package com.ge.dig.sws.grid.core.connection;

import com.ge.dig.sws.grid.enums.ReachabilityStatus;

import java.util.HashSet;

public interface ReachabilityListener {

    void updateReachabilityListenersStatus(HashSet<ReachabilityStatus> statusSet);

}
