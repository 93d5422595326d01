package rentavia.map.tile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import host.Host;
import rentavia.common.RentaviaProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the map tests share: the server's data, the app's settings, launch and a first sync. */
public final class Maps {
    public static final String RANGES = "&tdvRange=1-1&codvRange=1-1&sdvRange=1-1&mdvRange=1-1&aidvRange=1-1";
    private static final String[] NOTIFICATIONS = {"mapSynchronizationComplete", "mapSynchronizationFailure",
            "mapSynchronizationImpossible", "subareaDeletionComplete"};

    private Maps() {
    }

    /** The server serves a copy of its data folder from the launch on; the test may change it. */
    public static Path copyData() throws Exception {
        Path source = Paths.get(System.getProperty("stubserver.data"));
        Path copy = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        System.setProperty("stubserver.data", copy.toString());
        return copy;
    }

    /** Before launch: the app's settings are preference_defaults.properties with these changes. */
    public static void settings(String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/preference_defaults.properties")) {
            properties.load(in);
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        Constructor<RentaviaProperties> create = RentaviaProperties.class.getDeclaredConstructor(Properties.class);
        create.setAccessible(true);
        Field instance = RentaviaProperties.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, create.newInstance(properties));
    }

    /** Launches, signs in as alice and subscribes the page to the map notifications. */
    public static Host launch() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        for (String name : NOTIFICATIONS) {
            assertEquals(201, host.request("POST", "http://pmapi/notify/events/" + name, "{\"script\":\"" + name + "\"}").status);
        }
        return host;
    }

    /** Asks for a sync of subareas; gives the notifications up to mapSynchronizationComplete, which ends every sync. */
    public static String sync(Host host, String subareas, String ranges) throws Exception {
        int seen = host.seen.size();
        assertEquals(200, host.request("GET", "http://pmapi/mapsynchronization/syncrequest?subareas=" + subareas + ranges, null).status);
        assertTrue(host.pumpUntil(() -> host.seen.stream().skip(seen).anyMatch(line -> line.startsWith("js mapSynchronizationComplete")), 60_000));
        host.waitFor(1000); // notifications reach the page in no set order; the sync lets go of its lock
        return host.seen.stream().skip(seen).filter(line -> line.startsWith("js mapSynchronization")).reduce((a, b) -> a + "\n" + b).get();
    }

    /** Launches and syncs A and B; both change. */
    public static Host launchAndSync() throws Exception {
        Host host = launch();
        assertTrue(sync(host, "A,B", RANGES).contains("{\"subarea_sync_results\":{\"A\":\"changed\",\"B\":\"changed\"}}"));
        return host;
    }

    /** The app's folder of a subarea's synced files (gis null: the single-GIS layout). */
    public static File subareaDir(String gis, String subarea) {
        return new File(rentavia.map.tile.utility.MapTileUtility.getInstance().getParentDirectoryPath(gis), subarea);
    }
}
