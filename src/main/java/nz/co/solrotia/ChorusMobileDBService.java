/*
 * Serves HTTP GET endpoints under "chorusmobiledb": one returns up to five rows from a table of a
 * SQLite file stored under external storage, another returns the version value held by the tile
 * metadata service. searchtable decodes its parameters and resolves the file through
 * getSearchFilePath, which accepts only an existing regular file whose canonical path lies under
 * the external storage root. It then runs the query read-only and writes the rows to the session
 * as JSON. searchtableDummy forwards its arguments to searchtable unchanged, and searchtable
 * completes the session on the success, not-found and exception paths alike.
 */
package nz.co.solrotia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import rentavia.database.MobileDBService;
import rentavia.map.tile.meta.TileMetadataService;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestMapping(value = "chorusmobiledb")
public class ChorusMobileDBService {
    private static final Logger log = LoggerFactory.getLogger(MobileDBService.class);
    private static final String CHAR_SET = "UTF-8";
    private static final String TAG = "ChorusMobileDBService";
    /**
     * Root of external storage, read once per instance; every lookup is built beneath it and
     * checked against it.
     */
    private final String PARENT_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    //Get an instance of MapTileUtility Singleton Class.
    private MapTileUtility mapTileUtility = MapTileUtility.getInstance();

    //Get an instance of TileMetadataService Singleton Class.
    TileMetadataService tileMetadataService = TileMetadataService.getInstance();


    /**
     * Returns the Search File Path, or null if no such file exists inside external storage
     *
     * @param dbPath dbPath
     * @param dbName dbName
     * @return String
     */
    private String getSearchFilePath(String dbPath, String dbName) throws IOException {
        // joinPath inserts a separator only when the left part lacks one, e.g. root
        // "/storage/emulated/0", dbPath "maps", dbName "a.db" gives
        // "/storage/emulated/0/maps/a.db".
        File file = new File(PathUtil.joinPath(PathUtil.joinPath(PARENT_DIRECTORY_PATH, dbPath), dbName));
        // Canonical paths resolve ".." segments and symbolic links, so a dbPath such as "../x"
        // that ends up outside the root yields null; Path.startsWith compares whole name elements,
        // so "/storage/emulated/0x" does not count as inside "/storage/emulated/0".
        if (file.exists() && file.isFile()
                && file.getCanonicalFile().toPath().startsWith(new File(PARENT_DIRECTORY_PATH).getCanonicalFile().toPath())) {
            return file.getAbsolutePath();
        }
        return null;
    }


    /**
     * Queries a table of a SQLite DB and returns up to five matching rows as JSON
     *
     * @param dbPath      dbPath
     * @param dbName      dbName
     * @param dbTableName dbTableName
     * @param searchQuery searchQuery
     * @param session     session
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "searchtable")
    public void searchtable(@RequestParam(value = "dbPath") String dbPath,
                            @RequestParam(value = "dbName") String dbName,
                            @RequestParam(value = "dbTableName") String dbTableName,
                            @RequestParam(value = "searchQuery") String searchQuery,
                            ServiceSession session) {


        final Map<String, String> headerArgs = new HashMap<String, String>();
        JSONArray finalResultJsonArray = new JSONArray();
        JSONObject finalResultJsonObject = new JSONObject();      //construct Return String by iterating thru cursor & Table Columns

        try {
            // Parameters arrive URL-encoded, so "+" becomes a space and "%2F" becomes "/";
            // dbTableName is used as received.
            dbPath = URLDecoder.decode(dbPath, CHAR_SET);
            dbName = URLDecoder.decode(dbName, CHAR_SET);
            searchQuery = URLDecoder.decode(searchQuery, CHAR_SET);
            // A null result covers both a missing file and a path outside the root; both lead to
            // the 500 branch below.
            String searchFilePath = getSearchFilePath(dbPath, dbName);
            if (searchFilePath != null) {
                Log.i(TAG, "Calling /chorusmobiledb/searchtable");
                Log.i(TAG, "DBPath: " + dbPath);
                Log.i(TAG, "DBName: " + dbName);
                Log.i(TAG, "FileName: " + searchFilePath);
                Log.i(TAG, "TableName: " + dbTableName);
                Log.i(TAG, "SearchQuery: " + searchQuery);
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(searchFilePath, null, SQLiteDatabase.OPEN_READONLY);
                // searchQuery must be a complete WHERE condition, e.g. table "roads" and query
                // "name = 'X'" give "SELECT * FROM roads WHERE name = 'X' LIMIT 5".
                String querySQL = "SELECT * FROM " + dbTableName + " WHERE " + searchQuery + " LIMIT 5";
                Log.i(TAG, "Query SQL: " + querySQL);
                Cursor cursor = sqLiteDatabase.rawQuery(querySQL, null);
                String[] columnNames = cursor.getColumnNames();
                // No matching rows leaves the array empty, which is still returned with status
                // 200.
                while (cursor.moveToNext()) {
                    JSONObject jsonObj = new JSONObject();
                    for (int i = 0; i < columnNames.length; i++) {
                        // Every column is read with getString, so numbers come back as JSON
                        // strings, and a NULL column puts null, which removes that key from the
                        // row object.
                        jsonObj.put(columnNames[i], cursor.getString(i));
                    }
                    finalResultJsonArray.put(jsonObj);
                }
                cursor.close();
                sqLiteDatabase.close();
                // Response body shape is {"searchResults":[{column:value,...},...]}.
                finalResultJsonObject.put("searchResults", finalResultJsonArray);
                Log.i(TAG, "Return value: " + finalResultJsonObject.toString());
                session.dataReturn(finalResultJsonObject.toString().getBytes());
                session.response().setStatusCode(HttpURLConnection.HTTP_OK);
            } else {
                // A missing file is reported as 500, the same status used for exceptions.
                IxnozoSDKLogger.error(ChorusMobileDBService.class, "Could not find search file on file system");
                session.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
            session.completeSession();
        } catch (Exception e) {
            IxnozoSDKLogger.error(ChorusMobileDBService.class, "Exception while retrieving the search file", e);
            session.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            session.completeSession();
        }

    }


    /**
     * Delegates to searchtable
     *
     * @param dbPath      dbPath
     * @param dbName      dbName
     * @param dbTableName dbTableName
     * @param searchQuery searchQuery
     * @param session     session
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "searchtableDummy")
    public void searchtableDummy(@RequestParam(value = "dbPath") String dbPath,
                                 @RequestParam(value = "dbName") String dbName,
                                 @RequestParam(value = "dbTableName") String dbTableName,
                                 @RequestParam(value = "searchQuery") String searchQuery,
                                 ServiceSession session) {


        // Same parameters and the same response as searchtable.
        searchtable(dbPath, dbName, dbTableName, searchQuery, session);

    }




    /**
     * This methods returns the SDV value of the currently held tiles.
     *
     * @param session : ServiceSession instance
     */
    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version")
    public void getSdv(ServiceSession session) {
        try {
            // Response body is {"version": value}; a JSONException while building it is answered
            // with 500 and the session completed.
            session.respondWithStatusCodeAndJSON(200, new JSONObject().put("version", tileMetadataService.getSdv()));
        } catch (JSONException e) {
            log.error("Unable to build response object for tiles cache version", e);
            session.respondWithStatusCodeAndCompleteSession(500);
        }
    }
}
