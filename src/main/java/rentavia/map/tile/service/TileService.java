/*
 * Serves map tiles and tile metadata versions through GET endpoints under "tiles". Both tile
 * endpoints funnel into getTileInternal. It walks every subarea the metadata service returns, asks
 * getBytes for the requested names in that subarea, and keeps the first non-empty bytes found for
 * each name. It then writes them as a length-prefixed binary body with a matching tile-names
 * header. getBytes groups names by the tile database the manager returns and releases each
 * database after reading. The version and gis-name endpoints wrap metadata values in small JSON
 * objects.
 */
package rentavia.map.tile.service;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import rentavia.map.tile.database.TileDatabase;
import rentavia.map.tile.meta.TileMetadataService;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.HttpUtil;
import rentavia.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for brokering tiles through api to mobile agent
 */

@RequestMapping("tiles")
public class TileService {
    private static final Logger log = LoggerFactory.getLogger(TileService.class);
    /**
     * Both collaborators are process-wide singletons fetched when the service is constructed; all
     * per-request state lives in local variables.
     */
    TileMetadataService tileMetadataService = TileMetadataService.getInstance();
    MapTileUtility mapTileUtility = MapTileUtility.getInstance();


    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "")
    public void getTile(ServiceSession session, @RequestParam(location = ParamLocation.QUERY, value = "names") String names) {
        // The unversioned endpoint passes a null gis name straight to the metadata service and
        // database manager; the v6 endpoint passes the path value instead.
        getTileInternal(session, null, names);
    }

    void getTileInternal(ServiceSession session, String gisName, String tileNamesRaw) {
        long start = System.currentTimeMillis();
        log.debug("Tiles requested");


        //Parse tile names
        String tileNamesCsv;
        try {
            // Decoding happens before splitting, so an encoded comma (%2C) also separates names;
            // URLDecoder also turns '+' into a space.
            tileNamesCsv = URLDecoder.decode(tileNamesRaw, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error("Unable to decode: {}", tileNamesRaw);
            // Only an unsupported charset reaches here; the request is answered 400 with no body
            // and the method returns before any lookup.
            session.response().setStatusCode(400);
            session.completeSession();
            return;
        }
        // Duplicate names stay in this array but collapse to one map key below, so a name asked
        // for twice is sent once.
        String[] tileNames = tileNamesCsv.split(",");

        try {
            Map<String, byte[]> tiles = new HashMap<>();

            int tilesFound = 0;
            // Subareas are visited in the order the metadata service returns them, and the first
            // subarea holding a tile wins; a null or zero-length entry counts as absent, so a
            // later subarea can still supply it.
            for (Subarea subarea : tileMetadataService.getSubareas(gisName)) {
                // Each subarea gets a getBytes call with the full name list, including names
                // already found, so the work grows with subareas times requested names.
                Map<String, byte[]> subareaTiles = getBytes(gisName, subarea.getSubareaId(), tileNames);
                for (String tile : tileNames) {
                    byte[] bytes = tiles.get(tile);

                    //Add to the tiles map if it hasn't been already
                    if (bytes == null || bytes.length <= 0) {
                        //Only add if it is found in this db
                        byte[] subareaTile = subareaTiles.get(tile);
                        // Names missing from every subarea never enter the map; they are left out
                        // of both header and body, and the status is still 200.
                        if (subareaTile != null) {
                            tiles.put(tile, subareaTile);

                            //increment how many tiles are found
                            tilesFound++;
                        }
                    }

                }

            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            //Add request headers
            String[] tileNamesArr = new ArrayList<>(tiles.keySet()).toArray(new String[0]);
            addTileNameHeaderToResponse(session, tileNamesArr);

            //Write Response
            for (String tile : tileNamesArr) {
                byte[] tileBytes = tiles.get(tile);
                // Each tile is framed by a 4-byte big-endian length (ByteBuffer's default order)
                // and then its bytes; a 300-byte tile is preceded by 00 00 01 2C.
                outputStream.write(ByteBuffer.allocate(4).putInt(tileBytes.length).array());
                outputStream.write(tileBytes);
            }
            // The whole response is buffered in memory before being handed to the session.
            session.dataReturn(outputStream.toByteArray());
            session.response().setStatusCode(200);
            session.completeSession();
            log.debug(tilesFound + "/" + tileNames.length + " tiles served in " +
                    (System.currentTimeMillis() - start) + " milliseconds");
        } catch (IOException ex) {
            // A read or write failure discards the partial buffer and answers 500 with no body.
            log.error("There was an io error while reading tiles", ex);
            log.debug("Tiles failed " + (System.currentTimeMillis() - start) + " milliseconds");
            session.response().setStatusCode(500);
            session.completeSession();
        }
    }

    /**
     * Returns a map of tile name to bytes for one subarea; names the databases do not return are
     * simply absent.
     */
    Map<String, byte[]> getBytes(String gisName, String hierarchySubareaId, String[] tileNames) {
        Map<TileDatabase, Set<String>> tileToDatabase = new HashMap<>();
        Map<String, byte[]> tiles = new HashMap<>();
        for (String tileName : tileNames) {
            // Names are bucketed by the database the manager assigns, so each distinct database is
            // read once with the set of its names.
            tileToDatabase.computeIfAbsent(mapTileUtility.getTileDatabaseManager().get(gisName, hierarchySubareaId, tileName),
                    tileDatabase -> new HashSet<>()).add(tileName);
        }

        Iterator<Map.Entry<TileDatabase, Set<String>>> iterator = tileToDatabase.entrySet().iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry<TileDatabase, Set<String>> entry = iterator.next();
                try {
                    // The inner finally releases the database just read even when read throws.
                    tiles.putAll(entry.getKey().read(entry.getValue()));
                } finally {
                    mapTileUtility.getTileDatabaseManager().release(entry.getKey());
                }
            }
        } finally {
            // If a read threw, this drains the iterator so databases not yet read are still
            // released; after a normal loop the iterator is empty and nothing runs.
            while (iterator.hasNext()) {
                mapTileUtility.getTileDatabaseManager().release(iterator.next().getKey());
            }
        }
        return tiles;
    }

    /**
     * All found names go into one comma-joined header value, e.g. tiles a and b give "a,b"; no
     * found tiles give an empty string.
     */
    private void addTileNameHeaderToResponse(ServiceSession session, String[] tiles) {
        ArrayList<String> list = new ArrayList<>();
        list.add(String.join(",", tiles));
        session.response().addHeader("tile-names", list);
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version/tdv")
    public void getTdv(ServiceSession session) {
        try {
            Map<String, Object> mapTileCache = new HashMap<>();
            // The body is {"version": <tdv>}; a JSON build failure answers 500, and the session is
            // completed on both paths.
            mapTileCache.put("version", tileMetadataService.getTdv());
            session.respondWithStatusCodeAndJSON(200, new JSONObject(JsonUtil.toJsonWithoutEscapes(mapTileCache)));
        } catch (JSONException e) {
            log.error("Unable to build response object for tiles cache version", e);
            session.respondWithStatusCode(500);
        }
        session.completeSession();
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version/codv")
    public void getСodv(ServiceSession session) {
        try {
            Map<String, Object> mapTileCache = new HashMap<>();
            // Same shape as the tdv endpoint, carrying the codv value.
            mapTileCache.put("version", tileMetadataService.getCodv());
            session.respondWithStatusCodeAndJSON(200, new JSONObject(JsonUtil.toJsonWithoutEscapes(mapTileCache)));
        } catch (JSONException e) {
            log.error("Unable to build response object for tiles cache version", e);
            session.respondWithStatusCode(500);
        }
        session.completeSession();
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version/mdv")
    public void getMdv(ServiceSession session) {
        try {
            Map<String, Object> mapTileCache = new HashMap<>();
            // Same shape again, carrying the mdv value.
            mapTileCache.put("version", tileMetadataService.getMdv());
            session.respondWithStatusCodeAndJSON(200, new JSONObject(JsonUtil.toJsonWithoutEscapes(mapTileCache)));
        } catch (JSONException e) {
            log.error("Unable to build response object for tiles cache version", e);
            session.respondWithStatusCode(500);
        }
        session.completeSession();
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "v6/gisnames")
    public void getGisNames(ServiceSession session) {
        try {
            // On failure the JSON exception's message is returned through HttpUtil with status
            // 500.
            session.respondWithStatusCodeAndJSON(200, getGisNamesInternal());
        } catch (JSONException e) {
            log.error("Could not get gis names");
            HttpUtil.respondWithError(session, 500, e.getMessage());
        }
    }

    JSONObject getGisNamesInternal() throws JSONException {
        Map<String, Object> gisList = new HashMap<>();
        // Null gis names are dropped and duplicates removed by collecting into a set;
        // Collectors.toSet gives no order guarantee for the JSON list.
        gisList.put("gisList", tileMetadataService.getGisNames() //
                .stream() //
                .filter(Objects::nonNull).collect(Collectors.toSet()));
        return new JSONObject(JsonUtil.toJsonWithoutEscapes(gisList));
    }

    /**
     * Builds the same {"version": tdv} object as getTdv without writing a response.
     */
    JSONObject getGisTDVInternal() throws JSONException {
        Map<String, Object> mapTileCache = new HashMap<>();
        mapTileCache.put("version", tileMetadataService.getTdv());
        return new JSONObject(JsonUtil.toJsonWithoutEscapes(mapTileCache));
    }


    /**
     * Builds the same {"version": codv} object as the codv endpoint without writing a response.
     */
    JSONObject getGisCODVInternal() throws JSONException {
        Map<String, Object> mapTileCache = new HashMap<>();
        mapTileCache.put("version", tileMetadataService.getCodv());
        return new JSONObject(JsonUtil.toJsonWithoutEscapes(mapTileCache));
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "v6/{gisName}")
    public void getTileByGis(ServiceSession session, @PathVariable("gisName") String gisName, @RequestParam(location = ParamLocation.QUERY, value = "names") String names) {
        // The gis name from the path selects which subareas and databases are searched.
        getTileInternal(session, gisName, names);
    }
}
