/*
 * Serves GET endpoints that look up asset property JSON by URN across every subarea's SQLite file
 * of a GIS, and one that reports the asset info version. Both search routes pass their input to
 * searchChildAssetsInternal. It URL-decodes the comma-separated ids, then for each subarea from
 * TileMetadataService it builds that subarea's database path, skips missing files and runs a
 * parameterised IN query. The rows are merged into one JSON object keyed by urn, and the first
 * subarea that yields a given urn wins. The two service singletons are fetched once into fields
 * and shared by all requests handled by this instance.
 */
package rentavia.database;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rentavia.common.DataBaseManager;
import rentavia.map.tile.meta.TileMetadataService;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.HttpUtil;
import rentavia.util.JsonUtil;
import rentavia.util.PathUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestMapping("assetinfo")
public class AssetInfoService {

    private static final Logger log = LoggerFactory.getLogger(rentavia.database.AssetInfoService.class);
    MapTileUtility mapTileUtility = MapTileUtility.getInstance();
    TileMetadataService tileMetadataService= TileMetadataService.getInstance();

    /**
     * search
     * @param session
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "")
    public void searchChildAssets(ServiceSession session, @RequestParam(location = ParamLocation.QUERY, value = "ids") String ids) {
        // The null gisName is passed unchanged to getSubareas and to getAssetInfoFilePath.
        searchChildAssetsInternal(session, null, ids);
    }

    /**
     * search with gisName
     *
     * @param session
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "v6/{gisName}")
    public void searchChildAssetsByGis(ServiceSession session,
                                       @PathVariable("gisName") String gisName,
                                       @RequestParam(location = ParamLocation.QUERY, value = "ids") String ids) {
        searchChildAssetsInternal(session, gisName, ids);
    }

    /**
     * search with gis name
     *
     * @param session  of session
     * @param gisName is of gis
     * @param ids id's for child assets
     */
    void searchChildAssetsInternal(ServiceSession session, String gisName,
                                   String ids) {
        String encoding = "UTF-8";
        String value;
        try {
            // Decoding with UTF-8 also turns "+" into a space, so "a+b" is searched as "a b".
            value = URLDecoder.decode(ids, encoding);
        } catch (UnsupportedEncodingException e) {
            String message = "Decode failed for input param " + ids;
            log.error(message, e);
            // Responds 400 with the message and exception text, and the return stops any database
            // lookup.
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_BAD_REQUEST, message + e);
            return;
        }
        try {

            Collection<Subarea> subareaIds = tileMetadataService.getSubareas(gisName);
            JSONObject jsonObject = new JSONObject();
            // Records the urns already placed so a later subarea cannot overwrite an earlier one,
            // since JSONObject.put would replace the value.
            Set<String> assetIDs = new HashSet<>();
            for (Subarea subareaId : subareaIds) {
                // For gisName "g1" and subarea "7" this is <parent>/g1/7/search_AssetInfo_7.db.
                File assetIndoETagPath = getAssetInfoFilePath(gisName, subareaId.getSubareaId());
                // A missing file only skips this subarea; the request still succeeds with whatever
                // other subareas return.
                if (!assetIndoETagPath.exists()) {
                    log.error("Child asset DB file does not exist in extracted: " + assetIndoETagPath);
                    continue;
                }

                // For "a,b,c" this gives three ids and placeholders "?, ?, ?"; for an empty string
                // split yields one empty id, so one placeholder is bound to "".
                String[] urIds = value.split(",");
                String placeHolders= "?";
                for (int i = 1; i < urIds.length; i++)
                {
                    placeHolders += ", ?";
                }
                // Only the placeholder count goes into the SQL text; the ids themselves are bound
                // as parameters.
                String searchQuery = "SELECT urn, properties FROM AssetInfo WHERE urn IN (" + placeHolders + ")";
                DataBaseManager db = DataBaseManager.sqlLite(assetIndoETagPath.getAbsolutePath());
                List<List<DataBaseManager.Column>> rows = db.execute(searchQuery, urIds);
                
                for (List<DataBaseManager.Column> columns : rows) {
                    String key = null;
                    // Defaults to an empty object so a row whose properties column is null still
                    // produces an entry.
                    String propertyValue = "{}";
                    //search items have columns urn, properties
                    for (DataBaseManager.Column column : columns) {
                        String columnName = column.getName();
                        String columnValue = column.getValue();
                        
                        // Null columns are skipped, so a null urn leaves key null and the row is
                        // dropped below.
                        if (columnValue == null)  {
                            continue;
                        }
						
                        if (columnName.equalsIgnoreCase("urn")) {
                            key = columnValue;
                        }
                        if (columnName.equalsIgnoreCase("properties")) {
                            propertyValue = columnValue;
                        }
                    }
                    if (key == null || propertyValue == null) {
                        log.error("Required search parameter value missing, result will be omitted");
                        continue;
                    }
                    if (!assetIDs.contains(key)) {
                        assetIDs.add(key);
                        // The properties text is parsed as JSON; invalid JSON throws and ends the
                        // whole request in the 500 branch below.
                        jsonObject.put(key, new JSONObject(propertyValue));
                    }
                }
            }
            // With no matches in any subarea the body is "{}".
            session.dataReturn(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            // Any failure, including from getSubareas or the database, becomes a 500 with the
            // exception text.
            log.error("Exception while retrieving the asset info file ", e);
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_INTERNAL_ERROR, "Exception while retrieving the asset info file " + e);
        }
    }

    /**
     * Builds <parent>/<gisName>/<subareaId>/search_AssetInfo_<subareaId>.db.
     */
    private File getAssetInfoFilePath(String gisName, String subareaId) {
        String dbFileName = "search_AssetInfo_" + subareaId + ".db";
        String absPath = mapTileUtility.getParentDirectoryPath();
        return new File(PathUtil.joinPath(absPath, gisName, subareaId, dbFileName));
    }
    /**
     * retrieve the child asset info version(aidv)
     *
     * @param session of session
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version")
    public void getAidv(ServiceSession session) {
        try {
            session.respondWithStatusCodeAndJSON(HttpURLConnection.HTTP_OK, getAidvInternal());
        } catch (JSONException e) {
            log.error("Unable to build response object for assetInfo cache version ", e);
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_INTERNAL_ERROR, "Unable to build response object for assetInfo cache version " + e);
        }
        // Runs after both the success and the error response, so the session is completed on
        // either path.
        session.completeSession();
    }

    /**
     * retrieve assetinfo version (aidv) json object
     *
     * @return result
     * @throws JSONException of setting
     */
    private JSONObject getAidvInternal() throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        // String concatenation sends the version as a JSON string, e.g. 3 becomes "3".
        map.put("version", "" + tileMetadataService.getAidv());
        // The map is serialised through JsonUtil and parsed back into a JSONObject for the
        // response.
        return new JSONObject(JsonUtil.toJsonWithoutEscapes(map));
    }
}
