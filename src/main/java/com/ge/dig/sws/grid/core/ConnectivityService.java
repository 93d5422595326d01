/*
 * Serves GET requests under /connectivity by asking the platform's connection manager for
 * reachability and replying from the callback. The statuses are turned into strings and sent as a
 * JSON array with status 200. If writing that response throws, the handler switches to status 500
 * with the error text as the body. Both paths complete the session.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;

@RequestMapping("/connectivity")
class ConnectivityService {

  @Inject
  IxnozoConnectionManager ixnozoConnectionManager;

  @RequestMapping(method = RequestMethod.GET, value = "/*")
  public void getConnectivity(ServiceSession serviceSession) {
    IxnozoSDKLogger.trace("ConnectivityService: received a new connectivity request and is about to call " +
        "ConnectionManager().getConnectionStatus()");
    // The response is written only when the manager calls back, which may happen after this method
    // has returned.
    PlatformImpl.getInstance().connectionManager().getConnectionStatus((Set<ReachabilityStatus> statuses) -> {
      // This conversion runs before the try block, so an exception here never turns into a 500
      // reply. The array is built from a HashSet, so element order is not fixed.
      final JSONArray responseJSON = new JSONArray(convertToEnumStatusToString(statuses));

      try {
        serviceSession.response().setStatusCode(200);
        serviceSession.responseReturn(serviceSession.response());
        serviceSession.dataReturn(responseJSON.toString().getBytes(StandardCharsets.UTF_8));
        // Status, response, data, then completion is the order both paths follow.
        serviceSession.completeSession();
      } catch (Exception e) {
        e.printStackTrace();
        // On failure the status is 500 and the body is the exception's localized message, or its
        // string form when it has no message.
        serviceSession.response().setStatusCode(500);
        serviceSession.responseReturn(serviceSession.response());
        final String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        serviceSession.dataReturn(message.getBytes(StandardCharsets.UTF_8));
        serviceSession.completeSession();
      }

      // Logged after the session has been completed, on either path.
      IxnozoSDKLogger.trace("ConnectivityService: ixnozoConnectionManager responded with: " + statuses);
    });
  }

  /**
   * Returns a raw Set of each status's toString text.
   */
  private Set convertToEnumStatusToString(Set<ReachabilityStatus> statuses) {
    Set<String> statusesAsStrings = new HashSet<>();
    for(ReachabilityStatus status : statuses) {
      statusesAsStrings.add(status.toString());
    }
    return statusesAsStrings;
  }
}
