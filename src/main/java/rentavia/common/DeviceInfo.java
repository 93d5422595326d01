/*
 * Static device helpers: connectivity checks through the platform connection manager with a
 * bounded wait, a device id read from or created into secure storage, and the free space on
 * external storage. The only shared state is the static secureStorage. getOrCreateDeviceId and
 * setSecureStorage are both synchronized on the class, so the storage cannot be swapped during an
 * id lookup.
 */
package rentavia.common;

import android.os.Environment;
import android.os.StatFs;

import com.ge.dig.sws.grid.core.PlatformImpl;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {
    private static final Logger log = LoggerFactory.getLogger(DeviceInfo.class);

    /**
     * Created when the class loads; setSecureStorage can replace it.
     */
    private static SecureStorage secureStorage = SecureStorage.create();

    /**
     * Requests the connection status asynchronously and waits up to five seconds for the callback;
     * if no status arrives, the test is applied to an empty collection.
     */
    private static boolean testConnectivity(Predicate<Collection<ReachabilityStatus>> test) {
        // The queue hands the callback's result from whichever thread runs it back to this waiting
        // thread.
        final LinkedBlockingQueue<Collection<ReachabilityStatus>> statuses = new LinkedBlockingQueue<>();

        PlatformImpl.getInstance().connectionManager().getConnectionStatus(statuses::offer, false);
        try {
            // Waits at most five seconds; a callback that arrives later is simply left in the
            // discarded queue.
            Collection<ReachabilityStatus> status = statuses.poll(5, TimeUnit.SECONDS);
            if (status != null) {
                return test.test(status);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, then falls through to the
            // empty-collection test.
            Thread.currentThread().interrupt();
        }
        // An empty collection makes both isAuthenticated and isOnline return false, so a timeout
        // or an interrupt is read as not connected.
        return test.test(Collections.emptyList());
    }

    public static boolean isAuthenticated() {
        return testConnectivity(statuses -> statuses.contains(ReachabilityStatus.Authenticated));
    }

    public static boolean isOnline() {
        return testConnectivity(statuses -> statuses.contains(ReachabilityStatus.Online));
    }

    public static synchronized String getOrCreateDeviceId() {
        String deviceId = secureStorage.getDeviceIdFromStorage();
        // A null or empty stored id counts as missing and is replaced by a random UUID string.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            boolean isSaved = secureStorage.setDeviceId(deviceId);

            // Returns null rather than an id that storage did not keep, so no unsaved id is handed
            // out.
            if (!isSaved) {
                log.error("Device ID was unable to be stored in secure storage");
                deviceId = null;
            }
        }

        return deviceId;
    }

    public static long getAvailableBytesOnExternalStorage() {
        @SuppressWarnings("deprecation")
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Counts only the bytes free on the external storage root that this app can use.
        return stat.getAvailableBytes();
    }

    public static synchronized void setSecureStorage(SecureStorage secureStorage) {
        DeviceInfo.secureStorage = secureStorage;
    }
}
