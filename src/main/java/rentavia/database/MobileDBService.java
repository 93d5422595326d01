/*
 * Runs a caller-supplied SQL query against a named SQLite file in every subarea of a GIS and
 * returns the matching rows, plus a GET route that reports the search database version.
 * searchtable delegates to searchtableGis with a null GIS name. searchtableGis loops over the
 * subareas and calls searchInSubarea, which fills one shared map keyed by each row's id column
 * value. A failure in one subarea is logged and skipped so the others still contribute. The
 * collected rows are sent as {"searchResults":[...]}, and a later subarea's row replaces an
 * earlier one with the same id.
 */
package rentavia.database;

import android.database.SQLException;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rentavia.common.DataBaseManager;
import rentavia.map.tile.meta.TileMetadataService;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports searching assets from flash memory
 */
@RequestMapping("mobiledb")
public class MobileDBService {
    private static final Logger log = LoggerFactory.getLogger(MobileDBService.class);

    /**
     * Charset name for URL-decoding the query and file name and URL-encoding returned values.
     */
    private static final String CHAR_SET = "UTF-8";
    /**
     * Column whose value is parsed as nested JSON; a row without it is dropped.
     */
    private static final String SEARCH_PARAM_GEOMETRY = "geometry_geojson";
    private MapTileUtility mapTileUtility = MapTileUtility.getInstance();
    TileMetadataService tileMetadataService = TileMetadataService.getInstance();

    /**
     * Build the search file path.
     *
     * @return the path
     */
    private File getSearchFilePath(String subarea, String fileName, String gisName) {
        // For subarea "7" and file "search_7.db" this is <parent for gisName>/7/search_7.db.
        return new File(PathUtil.joinPath(mapTileUtility.getParentDirectoryPath(gisName), subarea, fileName));
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.POST, value = "v6/{gisName}/searchtable")
    public void searchtableGis(@PathVariable("gisName") String gisName,
                               @RequestParam("query") String query,
                               @RequestParam("idField") String idColumn,
                               @RequestParam("dbname") String databaseName,
                               ServiceSession session) {
        // Keyed by id value, so duplicate ids across subareas collapse to the last one put.
        Map<String, JSONObject> searchtablePerSubArea = new HashMap<String, JSONObject>();

        JSONArray jsonArray = new JSONArray();
        JSONObject wrapper = new JSONObject();

        for (Subarea subarea : tileMetadataService.getSubareas(gisName)) {
            // For dbname "search" and subarea "7" this yields "search_7.db", which searchInSubarea
            // URL-decodes.
            String searchDbName = String.format("%s_%s.db", databaseName, subarea.getSubareaId());
            try {
                searchInSubarea(gisName, subarea.getSubareaId(), query, idColumn, searchtablePerSubArea, searchDbName);
            } catch (SQLException e) {
                log.error("invalid SQl query: {}", e.getMessage());
            } catch (FileNotFoundException e) {
                log.error("DB file was not found: {}", e.getMessage());
            } catch (Exception e) {
                log.error("Exception while retrieving the search file", e);
            }
        }
        try {
            // Array order follows HashMap iteration, not query or subarea order.
            for (JSONObject object : searchtablePerSubArea.values()) {
                jsonArray.put(object);
            }
            wrapper.put("searchResults", jsonArray);
            session.dataReturn(wrapper.toString().getBytes(StandardCharsets.UTF_8));
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            log.error("Exception during serializing search results", e);
            // The error path sends only the status with no body.
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    private void searchInSubarea(String gisName, String subarea, String query, String idColumn, Map<String, JSONObject> searchtablePerSubArea, String searchDbName) throws UnsupportedEncodingException, FileNotFoundException, JSONException {
        // The file name is URL-decoded, so "%20" in dbname becomes a space.
        File searchFile = getSearchFilePath(subarea, URLDecoder.decode(searchDbName, CHAR_SET), gisName);
        if (!searchFile.exists()) {
            String message = String.format("SQLite database %s can't be found" +
                    " for gis %s and subarea %s", searchDbName, gisName, subarea);
            log.error(message);
            // Thrown so the caller logs it and skips this subarea.
            throw new FileNotFoundException(String.format("%s file doesn't exist", searchFile));
        }

        DataBaseManager dataBaseManager = DataBaseManager.sqlLite(searchFile.getAbsolutePath());

        // The decoded query text is executed as given, with no bound parameters.
        List<List<DataBaseManager.Column>> rows = dataBaseManager.execute(URLDecoder.decode(query, CHAR_SET));
        for (List<DataBaseManager.Column> row : rows) {
            JSONObject rowObject = new JSONObject();
            String primaryKey = null;
            String geometry = null;
            for (DataBaseManager.Column column : row) {
                String columnName = column.getName();
                String columnValue = column.getValue();
                // Null columns are left out of the row object and cannot set the id or geometry.
                if (columnValue == null) {
                    continue;
                }
                // The id column is matched case-insensitively, and its value also lands in
                // rowObject through the else branch below.
                if (columnName.equalsIgnoreCase(idColumn)) {
                    primaryKey = columnValue;
                }
                if (columnName.equalsIgnoreCase(SEARCH_PARAM_GEOMETRY)) {
                    // Invalid geometry JSON throws, which aborts the rest of this subarea's rows
                    // because the caller catches it per subarea.
                    rowObject.put(columnName, new JSONObject(columnValue));
                    geometry = columnValue;
                } else {
                    // Other values are URL-encoded, e.g. "A B" becomes "A+B" and "a/b" becomes
                    // "a%2Fb".
                    rowObject.put(columnName, URLEncoder.encode(columnValue, CHAR_SET));
                }
            }
            // A row is kept only when both the id column and the geometry column had non-null
            // values.
            if (primaryKey != null && geometry != null) {
                searchtablePerSubArea.put(primaryKey, rowObject);
            }else {
                log.error("Required search parameter value missing, result will be omitted");
            }
        }
    }

    /**
     * Runs the query on the database file with the given name in every subarea
     * and responds with the matching rows.
     *
     * @param query        the SQL query to run.
     * @param idColumn     the column that identifies a row.
     * @param databaseName is the name of database file from where you wanted to do search.
     * @param session      the session to respond to.
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.POST, value = "searchtable")
    public void searchtable(@RequestParam("query") String query,
                            @RequestParam("idField") String idColumn,
                            @RequestParam("dbname") String databaseName,
                            ServiceSession session) {
        // A null gisName is passed through to searchtableGis and on to getSubareas and the path
        // lookup.
        searchtableGis(null, query, idColumn, databaseName, session);
    }

    /**
     * Gets the search database version
     *
     * @param session from where you wanted to retrieve the data.
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version")
    public void getSdv(ServiceSession session) {
        try {
            // put returns the same object, so the chain yields {"version": <sdv>}.
            JSONObject jsonResult = new JSONObject().put("version", tileMetadataService.getSdv());
            session.respondWithStatusCodeAndJSON(HttpURLConnection.HTTP_OK, jsonResult);
        } catch (JSONException e) {
            log.error("Unable to build response object for tiles cache version", e);
            // Only the status is sent on failure, with no body.
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

}
