/*
 * Builds a small SQLite database of seven cables, one fibre and six copper, copies it under the
 * device's external storage, and queries it through the database search routes. It checks a match,
 * a second search endpoint, a missing file, the same file reached outside external storage, and
 * the version route.
 */
package nz.co.solrotia;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;

import host.Host;
import rentavia.map.tile.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A query on a database file copied onto external storage. */
@RunWith(RobolectricTestRunner.class)
public class ChorusSearchTest {
    @Test
    public void searchesDatabaseOnExternalStorage() throws Exception {
        Host host = Maps.launch();
        File db = File.createTempFile("chorus", ".db");
        // createTempFile only reserves a unique name. The file is removed so that
        // openOrCreateDatabase makes a fresh database under that name.
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE cables (id TEXT, kind TEXT)");
        for (int i = 1; i <= 7; i++) {
            // Only row c2 is fibre, so the fibre query must return exactly that one row.
            sql.execSQL("INSERT INTO cables VALUES (?, ?)", new Object[] {"c" + i, i == 2 ? "fibre" : "copper"});
        }
        sql.close();
        host.copyToDevice(db, "chorus/cables.db");

        String query = "http://pmapi/chorusmobiledb/%s?dbPath=chorus&dbName=cables.db&dbTableName=cables&searchQuery=";
        assertEquals("{\"searchResults\":[{\"id\":\"c2\",\"kind\":\"fibre\"}]}",
                host.request("GET", String.format(query, "searchtable") + "kind%3D%27fibre%27", null).text());
        // Splitting on copper gives one more piece than there are occurrences when the text ends
        // after the last one, so length minus one counts them. The answer text is the failure
        // message.
        String copper = host.request("GET", String.format(query, "searchtableDummy") + "kind%3D%27copper%27", null).text();
        assertEquals(copper, 5, copper.split("copper").length - 1);
        // Swapping the name to none.db asks for a database that does not exist, which answers 500.
        assertEquals(500, host.request("GET", String.format(query, "searchtable").replace("cables.db", "none.db") + "1", null).status);
        // The same file where it was made, outside external storage, is not searched.
        String outside = Environment.getExternalStorageDirectory().toPath().relativize(db.getParentFile().toPath()).toString();
        assertEquals(500, host.request("GET", "http://pmapi/chorusmobiledb/searchtable?dbPath=" + URLEncoder.encode(outside, "UTF-8")
                + "&dbName=" + db.getName() + "&dbTableName=cables&searchQuery=1", null).status);
        // The version route answers a plain number.
        assertEquals("{\"version\":1}", host.request("GET", "http://pmapi/chorusmobiledb/version", null).text());
    }
}
