/*
 * Answers GET /version with the map from VersionInfo.getAllVersions encoded as one JSON object.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * Version Service (/version) returns the version information from VersionInfo as JSON.
 */

@RequestMapping(value = "/version")
public class VersionService {

    private static List<VersionAddendumProvider> addendumProviders;

    @Deprecated
    public static void addVersionServiceAddendumProvider(VersionAddendumProvider provider) {
        // Providers live in VersionInfo, so those added here are reported the same way as any
        // added there directly.
        VersionInfo.addVersionAddendumProvider(provider);
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "/")
    public void get(ServiceSession serviceSession) {
        // A fresh VersionInfo per request still sees every registered provider, because the
        // provider set is static.
        Map<String, String> versions = new VersionInfo().getAllVersions();
        serviceSession.dataReturn((new JSONObject(versions)).toString().getBytes());
    }
}
