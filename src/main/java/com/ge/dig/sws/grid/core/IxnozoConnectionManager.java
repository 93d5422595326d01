/*
 * Works out how reachable the device is by combining the platform connection type, the
 * offline-authentication state, a one-second cached result and an empty POST to an auth-check URL.
 * Calls from getConnectionStatus and typeChanged are queued on one single-thread executor, so
 * checkConnectivity runs one check at a time. Each check either answers at once, reuses the fresh
 * cache, or looks up a stored token and sends the HTTP check. The HTTP check races a Timer. Every
 * path ends in returnConnectivityStatus, which updates cachedStatus and cacheTime, queues the
 * caller's callback and posts a ReachabilityWatcherNotification when the set differs from the last
 * one.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.ReachabilityWatcherNotification;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.NotificationBase;

import java.io.IOException;
import java.net.CookieHandler;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Connection manager class. Each instance owns its own single thread executor.
 * When checking connectivity this class will access:
 *
 * {@link IxnozoMobileConfiguration#getServerEndpoint()}
 * {@link IxnozoMobileConfiguration#authorizationCheckURLPath}
 *
 * Which together will form a path to send an empty POST request to.
 *
 * if the response is any of {@link IxnozoMobileConfiguration#authorizationCheckValidStatusCodes}
 * it will be considered Online, else it is not. And if statusCode is exactly
 * {@link IxnozoMobileConfiguration#authorizationCheckAuthorizedStatusCode} it
 * is also authorized.
 */
public class IxnozoConnectionManager implements ConnectionTypeProvider.ConnectionTypeChanged, ConnectionManager {

    /**
     * Injected and may be null; checkConnectivity adds OfflineAuthenticated only when this is set
     * and reports offline authentication.
     */
    @Inject
    AuthenticationManager authenticationManager;

    /**
     * Shared across checks: each getOkHttpClient call reapplies the same settings to this builder
     * and then builds a new client from it.
     */
    private final OkHttpClient.Builder builder  = new OkHttpClient.Builder();
    private AuthCheckPathURLProvider authCheckPathURLProvider;
    private ConnectionTypeProvider connectionTypeProvider;
    /**
     * Last reported set, compared with equals to detect a change; clearCache nulls it, which
     * disables the cached branch until the next report.
     */
    private Set<ReachabilityStatus> cachedStatus;
    /**
     * Expiry moment of cachedStatus, set to one second after each report whether or not the status
     * changed.
     */
    private Calendar cacheTime;
    /**
     * Milliseconds before the Timer abandons a check; separate from the fixed 60000 ms connect and
     * read timeouts in getOkHttpClient.
     */
    private int timeout = 60000;

    /**
     * Runs checks and result callbacks in submission order, so a callback runs only after the
     * checks already queued ahead of it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Asked for the URL at every non-cached check, so the default provider picks up endpoint
     * configuration set after construction; a null or empty result skips the HTTP check.
     */
    interface AuthCheckPathURLProvider {
        String url();
    }

    public IxnozoConnectionManager(AuthCheckPathURLProvider authCheckPathURLProvider) {

        this.authCheckPathURLProvider = authCheckPathURLProvider;
    }

    public IxnozoConnectionManager() {
        this(new AuthCheckPathURLProvider() {
            @Override
            public String url() {
                // Null when no server endpoint is configured, which leads to the "no endpoint set"
                // branch; otherwise the path is appended to the endpoint with no separator added.
                return (IxnozoMobileConfiguration.getServerEndpoint() == null)
                                ? null
                                : IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.authorizationCheckURLPath;
            }
        });
    }

    /**
     * Creates a connection manager that checks connectivity against the given url
     * instead of the configured server endpoint (see {@link IxnozoConnectionManager#IxnozoConnectionManager()}).
     */
    public IxnozoConnectionManager(final String authCheckPathURL) {
        this(new AuthCheckPathURLProvider() {
            @Override
            public String url() {
                return authCheckPathURL;
            }
        });
    }

    /**
     * Registers this instance for type-change events; until this is called, checks assume
     * Internet, and passing null throws NullPointerException on the next line.
     */
    void setConnectionTypeProvider(ConnectionTypeProvider connectionTypeProvider) {
        this.connectionTypeProvider = connectionTypeProvider;
        this.connectionTypeProvider.listenToConnectionType(this);
    }

    @Override
    public void getConnectionStatus(final ConnectivityCallBack back) {
        getConnectionStatus(back, true);
    }

    public void getConnectionStatus(final ConnectivityCallBack back, final boolean canUseCache) {
        // Returns immediately; the result reaches the callback later on the executor thread.
        checkConnectivityAsync(canUseCache, back);
    }

    @Override
    public void typeChanged(ConnectionTypeProvider.ConnectionType type) {
        IxnozoSDKLogger.trace(this, "Connection type updated: " + type);
        // With a null callback, the check only refreshes the cache and may post a change
        // notification.
        checkConnectivityAsync(true, null);
    }

    private void checkConnectivityAsync(final boolean canUseCache, final ConnectivityCallBack connectivityCallBack) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                checkConnectivity(canUseCache, connectivityCallBack);
            }
        });
    }

    private void postNotification(NotificationBase notification) {
        IxnozoSDKLogger.trace("IxnozoConnectionManager: about to post a Reachability change notification.");
        PlatformImpl.getInstance().getNotificationSender().postNotification(notification);
    }

    /**
     * Synchronized because it is reached from the executor, the OkHttp callback thread and the
     * Timer thread. For example, a report at 10:00:00.200 keeps the cache valid until
     * 10:00:01.200.
     */
    private synchronized void returnConnectivityStatus(final Set<ReachabilityStatus> connectivity, final ConnectivityCallBack connectivityCallBack) {
        Boolean statusChanged = false;
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.MILLISECOND, 1000); //Cache status for one second
        IxnozoSDKLogger.trace(this, "Setting cached status: " + connectivity.toString());
        cacheTime = instance;
        if (!connectivity.equals(cachedStatus)) {
            statusChanged = true;
            IxnozoSDKLogger.info(this, "Connectivity status updated from: " + cachedStatus + " to: " + connectivity);
            cachedStatus = connectivity;
        }

        // Queued rather than called directly, so the lock is not held while user code runs;
        // exceptions it throws are logged and swallowed.
        if (connectivityCallBack != null) {
            // Return the value back asynchronously on the executor so the caller is not blocked.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        connectivityCallBack.connectivityStatus(connectivity);
                    } catch (Exception e) {
                        IxnozoSDKLogger.error(IxnozoConnectionManager.this, "Checking connectivity, callback threw exception", e);
                    }
                }
            });
        }

        if (statusChanged) {
            postNotification(new ReachabilityWatcherNotification(connectivity));
        }
    }

    /**
     * Maps the type to a starting set; Internet means the network appears up but the server is
     * unconfirmed, and a successful check later replaces it with Online. Wifi, for example, gives
     * {Internet, Wifi}.
     */
    private HashSet<ReachabilityStatus> primeReachabilityStatusBasedOnConnectionType(ConnectionTypeProvider.ConnectionType connType) {
        HashSet<ReachabilityStatus> reachabilityStatusSet = new HashSet<ReachabilityStatus>();
        switch (connType) {
            case Offline:
                reachabilityStatusSet.add(ReachabilityStatus.Offline);
                break;

            case Wifi:
                reachabilityStatusSet.add(ReachabilityStatus.Internet);
                reachabilityStatusSet.add(ReachabilityStatus.Wifi);
                break;

            case Cell:
                reachabilityStatusSet.add(ReachabilityStatus.Internet);
                reachabilityStatusSet.add(ReachabilityStatus.Cell);
                break;

            case Undetermined:
                reachabilityStatusSet.add(ReachabilityStatus.Internet); // pessimistic choice
                break;

            default:
                IxnozoSDKLogger.error(this, "ConnectionType is not among expected values: " + connType);
                reachabilityStatusSet.add(ReachabilityStatus.Internet); // pessimistic choice
        }
        return reachabilityStatusSet;
    }

    /**
     * Holds the lock only until the token lookup is started; the HTTP request and its report
     * happen later on other threads.
     */
    private synchronized void checkConnectivity(final boolean canUseCache, final ConnectivityCallBack connectivityCallBack) {
        IxnozoSDKLogger.trace(this, "Checking Connectivity");
        final Set<ReachabilityStatus> connectivity = new HashSet<>();

        if (connectionTypeProvider != null) {
            try {
                final ConnectionTypeProvider.ConnectionType ct = connectionTypeProvider.getConnectionType();
                connectivity.addAll(primeReachabilityStatusBasedOnConnectionType(ct));
            } catch (Exception e) {
                IxnozoSDKLogger.error(this, "Retrieving Connection Type caused error: " + e);
                connectivity.add(ReachabilityStatus.Internet); // pessimistic choice
            }
        } else {
            connectivity.add(ReachabilityStatus.Internet); // pessimistic choice
        }

        if ((authenticationManager != null) && (authenticationManager.isAuthenticatedOffline())) {
            connectivity.add(ReachabilityStatus.OfflineAuthenticated);
        }

        // An Offline type with caching allowed is reported without any request; with canUseCache
        // false, even an Offline type goes through the HTTP check.
        if (!connectivity.contains(ReachabilityStatus.Internet) && canUseCache) {
            returnConnectivityStatus(connectivity, connectivityCallBack);
        } else if (canUseCache && cachedStatus != null && cacheTime != null && Calendar.getInstance().before(cacheTime)) {
            IxnozoSDKLogger.trace(this, "Using cached connectivity status: " + cachedStatus.toString());
            if (cachedStatus.contains(ReachabilityStatus.Online)) {
                connectivity.remove(ReachabilityStatus.Internet);
                connectivity.add(ReachabilityStatus.Online);
            }
            if (cachedStatus.contains(ReachabilityStatus.Authenticated))
                connectivity.add(ReachabilityStatus.Authenticated);
            returnConnectivityStatus(connectivity, connectivityCallBack);
        } else {
            final String authCheckPathURL = authCheckPathURLProvider.url();
            if (authCheckPathURL != null && !authCheckPathURL.isEmpty()) {
                IxnozoSDKLogger.trace(this, "Checking connectivity to: " + authCheckPathURL);
                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                final OkHttpClient client = getOkHttpClient();
                IxnozoSDKLogger.debug(this, "Looking up JWT token for user...");

                // The lookup completes asynchronously; everything below runs in its callback.
                MobileManager.instance().getSecureStorage().retrieveData("access_token", new SecureStorageTaskComplete(){
                    @Override
                    public void onComplete(boolean success, String error, String token) {
                        // Attempt to add JWT token to auth check, even if not successful
                        if (!success) {
                            IxnozoSDKLogger.error(this, "Error looking up jwt token from secure storage. "+error);
                        }

                        // Sends an empty JSON body with no-cache; the request goes out even when
                        // the token lookup failed.
                        final Request.Builder builder = new Request.Builder()
                                .url(authCheckPathURL)
                                .post(RequestBody.create(JSON, ""))
                                .addHeader("Cache-Control", "no-cache");

                        // The Authorization header is added only for a successful lookup with a
                        // non-blank token; otherwise the check is made unauthenticated.
                        if (success && StringUtils.isNotBlank(token)) {
                            // Use received JWT Token if available
                            IxnozoSDKLogger.debug(this, "Successfully found JWT token for user");
                            builder.addHeader("Authorization", "Bearer "+token);
                        }

                        final Request request = builder.build();
                        final Timer timer = new Timer();
                        final Call call = client.newCall(request);
                        // The first of onFailure, onResponse and the timer to flip this reports;
                        // the others return, so each check reports at most once.
                        final AtomicBoolean reported = new AtomicBoolean(false);
                        Callback callback = new Callback() {
                            @Override
                            public void onFailure(Call originalCall, IOException e) {
                                timer.cancel();
                                if (!reported.compareAndSet(false, true)) {
                                    return;
                                }
                                IxnozoSDKLogger.error(IxnozoConnectionManager.this, "Error received validating authentication", e);
                                // A failure reports the set from the connection type unchanged,
                                // e.g. {Internet, Wifi}.
                                returnConnectivityStatus(connectivity, connectivityCallBack);
                                if (originalCall != null) {
                                    RequestBody body = originalCall.request().body();
                                    IxnozoSDKLogger.error(this, body.toString());
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                timer.cancel();
                                if (!reported.compareAndSet(false, true)) {
                                    // A late response still closes its body so the connection is
                                    // released.
                                    response.body().close();
                                    return;
                                }
                                IxnozoSDKLogger.trace(IxnozoConnectionManager.this, "authentication check status: " + response.code());

                                // A code in the valid set gives Online; only the exact authorized
                                // code also gives Authenticated, so another valid code yields
                                // Online without Authenticated.
                                if (IxnozoMobileConfiguration.authorizationCheckValidStatusCodes.contains(response.code())) {
                                    connectivity.remove(ReachabilityStatus.Internet);

                                    connectivity.add(ReachabilityStatus.Online);

                                    if (response.code() == IxnozoMobileConfiguration.authorizationCheckAuthorizedStatusCode) {
                                        connectivity.add(ReachabilityStatus.Authenticated);
                                    }
                                }

                                // Closed before reporting so the connection is released even
                                // though the body is never read.
                                response.body().close();

                                returnConnectivityStatus(connectivity, connectivityCallBack);
                            }
                        };

                        // Fires after timeout ms and reports only {Internet}, dropping the Wifi,
                        // Cell and OfflineAuthenticated flags that onFailure would keep; the
                        // failure raised by call.cancel then loses the race.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!reported.compareAndSet(false, true)) {
                                    return;
                                }
                                IxnozoSDKLogger.error(IxnozoConnectionManager.this, "Error received validating authentication", new IOException("Request forcefully timed out."));
                                RequestBody body = request.body();
                                IxnozoSDKLogger.error(this, body.toString());
                                call.cancel();
                                returnConnectivityStatus(Collections.singleton(ReachabilityStatus.Internet), connectivityCallBack);
                            }
                        }, timeout);

                        // Enqueued after the timer is scheduled, so a request that completes
                        // quickly still finds the timer ready to cancel.
                        call.enqueue(callback);
                    }
                });
            } else {
                // Reports the set derived from the connection type and offline authentication,
                // with no Online or Authenticated.
                IxnozoSDKLogger.error(this, "Connectivity cannot be determined, no endpoint set");

                returnConnectivityStatus(connectivity, connectivityCallBack);
            }
        }
    }

    /**
     * Pins every host-to-pin array from MobileManager and disables redirects, so a 3xx response's
     * own code is what gets checked against the valid codes.
     */
    OkHttpClient getOkHttpClient() {
        MobileManager manager = MobileManager.instance();
        Map<String, String[]> certificatesToPin = manager.getCertificatesToPin();
        CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
        Iterator<Map.Entry<String, String[]>> iterator = certificatesToPin.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String[]> certificates = iterator.next();
            certificatePinnerBuilder = certificatePinnerBuilder.add(certificates.getKey(), certificates.getValue());
        }
        return builder
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000,TimeUnit.MILLISECONDS)
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .followRedirects(false)
                .followSslRedirects(false)
                .certificatePinner(certificatePinnerBuilder.build())
                .build();
    }

    /**
     * Clears only the status; cacheTime stays, but the cached branch needs cachedStatus non-null,
     * and the next report always counts as a change and posts a notification.
     */
    synchronized void clearCache() {
        cachedStatus = null;
    }

    /**
     * Set the timeout for an individual connectivity request, in millis. Default value is
     * 60000ms (i.e. 1 minute)
     *
     * @param timeout Timeout for request, in millis
     */
    public void setTimeout(int timeout) {
        // Read when the timer is scheduled, so a new value applies only to checks whose request
        // has not been sent yet.
        this.timeout = timeout;
    }

    /**
     * Get the currently set timeout for an individual connectivity request, in millis
     *
     * @return Timeout for requests, in millis
     */
    public int getTimeout() {
        return this.timeout;
    }
}
