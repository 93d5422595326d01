/*
 * Takes one logged-in session through four features in turn: location status with and without the
 * permission, a subscription to the back key, the settings screen opened from the options menu,
 * and the close route. Closing comes last because it finishes the main activity that the earlier
 * steps use.
 */
package ixnozo.ge.com.referenceapplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location with and without the permission, the back key, the settings menu, closing the app. */
@RunWith(RobolectricTestRunner.class)
public class LocationBackSettingsAndCloseTest {
    @Test
    public void locationBackSettingsAndClose() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        assertEquals("{\"authorized\":true,\"ready\":true,\"prompted\":true}", host.request("GET", "http://pmapi/location", null).text());
        // With the location permission withdrawn, the request fails with 500. The app then asks
        // again for both fine and coarse location, as the awaited line shows.
        host.permission(false, "location");
        Host.Answer refused = host.request("GET", "http://pmapi/location", null);
        assertEquals(500, refused.status);
        assertTrue(host.await("permissions android.permission.ACCESS_FINE_LOCATION,android.permission.ACCESS_COARSE_LOCATION", 5_000));

        // Subscribing to the back key event answers 201, and the next back press calls onBack with
        // an empty object.
        assertEquals(201, host.request("POST", "http://pmapi/notify/events/BackButtonPressed", "{\"script\":\"onBack\"}").status);
        host.back();
        assertTrue(host.await("js onBack({});", 5_000));

        // The settings item is clicked through the shadow activity, and the host is then pumped so
        // the settings activity starts and lists its server hostname preference.
        shadowOf(host.main.get()).clickMenuItem(R.id.settings);
        host.pump();
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("activity SettingsActivity") && line.contains(" server_hostname")));
        // This back press closes the settings screen, as the finished line shows, rather than
        // reaching the page.
        host.back();
        assertTrue(host.seen.contains("activity finished SettingsActivity"));

        assertEquals("{\"value\":\"ok\"}", host.request("POST", "http://pmapi/system/close", null).text());
        assertTrue(host.await("activity finished MainActivity", 5_000));
    }
}
