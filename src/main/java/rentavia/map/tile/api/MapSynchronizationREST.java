/*
 * Serves two GET endpoints under "mapsynchronization". syncrequest URL-decodes six query strings
 * and answers 200 at once. It runs the tile sync on a new thread only if the device is
 * authenticated and the tiles lock can be taken. syncstatus turns SyncJobManager's job list into a
 * SyncStatus and returns it as JSON.
 */
package rentavia.map.tile.api;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import rentavia.common.DeviceInfo;
import rentavia.map.tile.model.SyncStatus;
import rentavia.map.tile.synchronization.MapSynchronizationService;
import rentavia.map.tile.synchronization.SyncJobManager;
import rentavia.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map tile synchronization - REST API
 */

@RequestMapping("mapsynchronization")
public class MapSynchronizationREST {

    private static final Logger log = LoggerFactory.getLogger(MapSynchronizationREST.class);


    /**
     * Both services are shared singletons fetched once per instance; the tiles lock lives in
     * mapSyncService.
     */
    private SyncJobManager syncJobManager = SyncJobManager.getInstance();

    MapSynchronizationService mapSyncService = MapSynchronizationService.getInstance();


    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "syncrequest")
    public void syncRequest(ServiceSession session, @RequestParam(location = ParamLocation.QUERY, value = "subareas") String subareas,
                            @RequestParam(location = ParamLocation.QUERY, value = "tdvRange") String tdvRange,
                            @RequestParam(location = ParamLocation.QUERY, value = "codvRange") String codvRange,
                            @RequestParam(location = ParamLocation.QUERY, value = "sdvRange") String sdvRange,
                            @RequestParam(location = ParamLocation.QUERY, value = "mdvRange") String mdvRange,
                            @RequestParam(location = ParamLocation.QUERY, value = "aidvRange") String aidvRange) {
        String subareasDecoded;
        String tdvRangeDecoded;
        String codvRangeDecoded;
        String sdvRangesDecoded;
        String mdvRangesDecoded;
        String aidvRangesDecoded;

        // Decoding turns "+" into a space and percent escapes into characters, for example "a%2Cb"
        // becomes "a,b".
        try {
            subareasDecoded = URLDecoder.decode(subareas, "UTF-8");
            tdvRangeDecoded = URLDecoder.decode(tdvRange, "UTF-8");
            codvRangeDecoded = URLDecoder.decode(codvRange, "UTF-8");
            sdvRangesDecoded = URLDecoder.decode(sdvRange, "UTF-8");
            mdvRangesDecoded = URLDecoder.decode(mdvRange, "UTF-8");
            aidvRangesDecoded = URLDecoder.decode(aidvRange, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }

        // The sync runs off the request thread. The 200 below is sent without waiting, so it does
        // not mean the sync ran or succeeded.
        new Thread(() -> {
            if (DeviceInfo.isAuthenticated()) {
                // If the lock is not acquired, this request does nothing and nothing is reported.
                if (mapSyncService.tryAcquireTilesLock()) {
                    try {
                        mapSyncService.processSyncRequest(subareasDecoded, tdvRangeDecoded, codvRangeDecoded, sdvRangesDecoded, mdvRangesDecoded, aidvRangesDecoded);
                    } catch (Exception e) {
                        log.error("An unexpected exception occurred while syncing", e);
                    } finally {
                        // Finalization runs before the lock is released, even after an exception,
                        // so no other sync can start until this one is finalized.
                        mapSyncService.finalizeSynchronization(subareasDecoded);
                        mapSyncService.releaseTilesLock();
                    }
                }
            }
        }).start();
        session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);
    }

    /**
     * An empty job list still answers 200, with a default SyncStatus, and logs an error. Only a
     * JSON build failure yields 500.
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "syncstatus")
    public void syncStatus(ServiceSession session) {
        SyncStatus syncStatus;
        try {
            if (syncJobManager.getSyncJobList().isEmpty()) {
                syncStatus = new SyncStatus();
                log.error("Unable to retrieve sync status");
            } else {
                syncStatus = new SyncStatus(syncJobManager.getSyncJobList());
            }
            // The serialized string is parsed back into a JSONObject because the session's JSON
            // response takes that type.
            JSONObject obj = new JSONObject(JsonUtil.toJsonWithoutEscapes(syncStatus));
            session.respondWithStatusCodeAndJSON(HttpURLConnection.HTTP_OK, obj);
        } catch (JSONException e) {
            log.error("Unable to build response object for sync status", e);
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }
}
