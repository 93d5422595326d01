/*
 * Runs the SDK's lifecycle as a process-wide singleton whose collaborators are filled in by field
 * injection from a DaggerGraphManager. initialize() pushes the view and authentication manager
 * into the injector, injects this object, hands shared pieces to the PlatformImpl singleton, and
 * starts notification capture once per start/stop cycle. start() moves state from IDLE to
 * INITIALIZING, registers BootService and posts /boot/start through the ServiceRouter; the
 * response handler then sets STARTED or IDLE. The last loaded server endpoint is stored in
 * internalConfigCache so a change between launches fires onValueChangeAction. A preference change
 * to the endpoint at runtime stops the boot service, then resets to IDLE and calls start() again.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.PreferencesChangedNotification;
import com.ge.dig.sws.grid.exceptions.InitializationException;
import com.ge.dig.sws.grid.exceptions.ServiceRouterInternalErrorException;
import com.ge.dig.sws.grid.logging.DefaultLogger;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.PMAPIResponseHandler;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.network.URLResponse;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.Logger;
import com.ge.dig.sws.grid.platform.NotificationRegistrar;
import com.ge.dig.sws.grid.platform.NotificationSender;
import com.ge.dig.sws.grid.platform.IxnozoConstants;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.util.ConfigurationFileManager;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;
import com.ge.dig.sws.grid.util.URLUtil;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The MobileManager.
 */
@Singleton
public final class MobileManager {

    /**
     * Key in internalConfigCache for the endpoint seen at the last initialize or restart;
     * conditionallyTakeAction compares the current endpoint against it.
     */
    private static final String LAST_LOADED_ENDPOINT_KEY = "previous_server_endpoint";

    /**
     * Defaults to the PlatformImpl singleton until injection replaces it; only the notification
     * getters read this field, while initialize() calls PlatformImpl.getInstance() directly.
     */
    @Inject
    Platform platform = PlatformImpl.getInstance();
    @Inject
    ReachabilityManager networkReachabilityManager;
    @Inject
    ConfigurationPreferences configurationPreferences;
    @Inject
    ServiceRouter serviceRouter;
    @Inject
    Set<Class> coreServicesList;
    @Inject
    IxnozoConnectionManager ixnozoConnectionManager;
    @Inject
    SecureStorageRequirements secureStorageRequirements;
    @Inject
    IxnozoLocalNotificationManager localNotificationManager;
    @Inject
    CookieStorage cookieStorage;
    /**
     * Default logger, replaceable through setLogger before initialize() passes it to
     * IxnozoSDKLogger.
     */
    Logger logger = new DefaultLogger();
    private DaggerGraphManager injector;
    /**
     * Set true at the end of initialize() and reset in stop(); it gates listener registration and
     * capture start, and lets stop() tell an idle but initialized manager from one with nothing to
     * tear down.
     */
    private AtomicBoolean notificationCaptureStarted = new AtomicBoolean(false);
    /**
     * Getter and setter pass this map through as is; no other member in this class reads it.
     */
    private Map<String, String[]> certificatesToPin = new HashMap<>();
    @Inject
    SecureStorage secureStorage;
    @Inject
    MemoryUsageCheckManager memoryManager;

    @Inject
    ConfigurationFileManager internalConfigCache;

    @Inject
    OnValueChangeAction onValueChangeAction;

    ViewInterface viewInterface;
    AuthenticationManager authenticationManager;

    @Inject
    OnWipeDeviceDataAction onWipeDeviceDataAction;

    /**
     * Volatile because the boot response handlers and the restart task write it, and getState and
     * the start/stop guards read it.
     */
    private volatile PMMState state = PMMState.IDLE;

    Map<String, Object> pmAppDocumentCache;

    public PMMState getState() {
        return state;
    }

    public ServiceRouter getServiceRouter() {
        return serviceRouter;
    }

    public SecureStorage getSecureStorage() {
        return secureStorage;
    }

    private static volatile MobileManager instance;

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a half-built
     * instance. cleanup() nulls the field, so the next call builds a fresh manager.
     */
    public static MobileManager instance() {
        if (instance != null) {
            return instance;
        }

        synchronized (MobileManager.class) {
            if (instance == null) {
                instance = new MobileManager();
            }
        }
        return instance;
    }

    // *********************************
    // Enum, State Machine Related Stuff
    // *********************************
    public enum PMMState {
        /**
         * Transitions: start() sets INITIALIZING, a 200 from /boot/start sets STARTED, a failed
         * boot start sets IDLE, stop() passes through STOPPING back to IDLE.
         */
        IDLE, // It got created but not started, or stopped
        INITIALIZING, // Got started, loading up the different managers and
        // Services
        STARTED, // Done loading up the different managers and Services
        STOPPING // Stopping all managers and services
    }

    // *********************
    // Custom Interfaces Related Stuff
    // *********************
    public interface OnValueChangeAction {
        /**
         * Called when the server endpoint differs from the stored one, both at initialize and
         * before a runtime restart.
         */
        void action();
    }

    public interface OnWipeDeviceDataAction {
        /**
         * Receives the manager's current cookieStorage along with the caller's callback.
         */
        void action(CookieStorage cookieStorage, WipeDeviceDataCallback callback);
    }

    /**
     * Setter for the ViewInterface
     *
     * @param viewInterface the ViewInterface
     */
    public void setViewInterface(ViewInterface viewInterface) {
        this.viewInterface = viewInterface;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    // ********************************
    // Constructor(s), Main States/Flow
    // ********************************
    public MobileManager() {
        this(new DaggerGraphManager());
    }

    /**
     * Lets the caller supply the graph manager used by initialize() for injection.
     */
    MobileManager(DaggerGraphManager injector) {
        setDaggerGraphManager(injector);
    }

    void setDaggerGraphManager(DaggerGraphManager injector) {
        this.injector = injector;
    }

    public void setCookieStorage(CookieStorage cookieStorage) {
        this.cookieStorage = cookieStorage;
    }

    void setLogger(Logger logger) { this.logger = logger; }

    public void setCertificatesToPin(Map<String, String[]> certificatesToPin) {
        this.certificatesToPin = certificatesToPin;
    }

    public Map<String, String[]> getCertificatesToPin() {
        return certificatesToPin;
    }

    /**
     * Does nothing unless state is IDLE. The view interface and authentication manager must reach
     * the injector before injectWithApplicationGraph, because injection builds this object's
     * members from that graph.
     */
    public void initialize() {
        if(!isInitializationAllowed()) {
            return;
        }

        injector.updateViewInterface(viewInterface);
        // An AuthenticationManager is only built here when none was set and the view supplies an
        // auth handler; otherwise the existing value, possibly null, is passed on.
        if(authenticationManager == null && viewInterface != null && viewInterface.getAuthHandler() != null) {
            authenticationManager = new AuthenticationManager(injector, new LegacyAuthentication(viewInterface.getAuthHandler()));
        }
        injector.updateAuthenticationManager(authenticationManager);
        injector.injectWithApplicationGraph(this);
        PlatformImpl.getInstance().setCookieStorage(cookieStorage);

        // Registers this object for @Subscribe events such as endpoint preference changes; the
        // flag check keeps it to once per start/stop cycle.
        if(!notificationCaptureStarted.get()){
            PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
        }

        IxnozoSDKLogger.setLogger(logger);

        // The static provider is assigned before conditionallyTakeAction, which loads the
        // configuration and reads the endpoint.
        IxnozoMobileConfiguration.ConfigurationPreferencesProvider = configurationPreferences;
        conditionallyTakeAction(); //perform any necessary logic

        PlatformImpl.getInstance().setIxnozoConnectionManager(ixnozoConnectionManager);
        PlatformImpl.getInstance().setLocalNotificationManager(localNotificationManager);

        //start notification capture only once.
        if (!notificationCaptureStarted.get()) {
            // The flag is set only after capture starts, so a second initialize() in the same
            // cycle neither re-registers nor restarts capture.
            NotifyServiceManager.controller.startNotificationsCapture();
            notificationCaptureStarted.set(true);
        }

    }

    /**
     * Used to execute logic initialization whenever there are changes to tracked functional data points.
     */
    private void conditionallyTakeAction() {
        IxnozoMobileConfiguration.loadConfiguration();
        String currentServerEndpoint = IxnozoMobileConfiguration.getServerEndpoint();
        String previousServerEndpoint;
        try {
            if (!internalConfigCache.exists()) {
                internalConfigCache.create();
            }

            previousServerEndpoint = internalConfigCache.read(LAST_LOADED_ENDPOINT_KEY);
            if ((previousServerEndpoint != null) && !currentServerEndpoint.equals(previousServerEndpoint)) {
                onValueChangeAction.action();
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), e.getLocalizedMessage(), e);
        }
        // Runs even when reading the cache failed, so the current endpoint becomes the baseline
        // for the next launch.
        setLastLoadedEndpoint(currentServerEndpoint);
    }

    /**
     * Creates the cache file if missing; I/O failures are only logged, so callers continue
     * regardless.
     */
    private void setLastLoadedEndpoint(String lastLoadedEndpoint) {
        try {
            if (!internalConfigCache.exists()) {
                internalConfigCache.create();
            }
            internalConfigCache.write(LAST_LOADED_ENDPOINT_KEY, lastLoadedEndpoint);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Listen for Mobile preference updates indicating server endpoint changed
     * if endpoint changed the boot service is stopped and the manager restarted
     *
     * @param preferencesChangedNotification information about preference change
     */
    @Subscribe
    public void listenForServerEndpointChangeActivity(PreferencesChangedNotification preferencesChangedNotification) {
        // Compares the endpoint loaded into IxnozoMobileConfiguration with the new preference
        // value; an unchanged or equivalent URL is ignored.
        String serverEndpointConfigKey = IxnozoMobileConfiguration.serverEndpointConfigKey;
        String oldServerEndpointString = IxnozoMobileConfiguration.getServerEndpoint();
        String newServerEndpointString = configurationPreferences.getPreference(serverEndpointConfigKey).toString();
        //is it actually a new value?
        if (!URLUtil.urlsAreEqual(oldServerEndpointString, newServerEndpointString)) {
            //handle server endpoint change only if services are up running
            if (serviceRouter.serviceIsRegistered(BootService.class) && serviceRouter.serviceIsRegistered(DBService.class)) {
                performEndpointChangedAction(newServerEndpointString);
            }
        }
    }

    /**
     * The restart only proceeds after the boot service confirms it stopped; a failure to send the
     * stop request is logged and no restart happens.
     */
    private void performEndpointChangedAction(String currentEndpoint) {
        Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                onValueChangeAction.action();
                setLastLoadedEndpoint(currentEndpoint);
                // Forced to IDLE because start() returns without doing anything while state is
                // STARTED or INITIALIZING.
                state = PMMState.IDLE;
                try {
                    // start() calls initialize() again, which now sees the new endpoint already
                    // stored and so does not repeat onValueChangeAction.
                    start();
                } catch (InitializationException e) {
                    IxnozoSDKLogger.error(this, "Could not restart.", e);
                }
            }
        };
        try {
            stopBootService(restartTask);
        } catch (MalformedURLException exception) {
            IxnozoSDKLogger.error(this, "Could not restart. URL exception.", exception);
        } catch (ServiceRouterInternalErrorException exception) {
            IxnozoSDKLogger.error(this, "Could not restart. Error in Service Router.", exception);
        }
    }

    /**
     * Posts /boot/stop; onComplete runs only on a 200 response, otherwise the error page is shown
     * and the restart task never runs.
     */
    private void stopBootService(final Runnable onComplete) throws MalformedURLException, ServiceRouterInternalErrorException {
        //stop boot service so that it could restart cleanly.
        IxnozoSDKLogger.trace("MobileManager: Calling boot service now.");
        final ServiceSession stopBootServiceSession = new ServiceSession(new URLRequest(IxnozoConstants.Services.baseURL() + "/boot/stop", "POST"),
                new URLResponse(), new PMAPIResponseHandler() {
            @Override
            public void requestComplete(URLResponse incomingResponse) {
                int statusCode = incomingResponse.statusCode();
                if (statusCode == 200) {
                    IxnozoSDKLogger.trace("MobileManager: BootService restart completed.");
                    onComplete.run();
                } else {
                    IxnozoSDKLogger.error(this, "!!!MobileManager: BootService restart responded with " + "error code: "
                            + statusCode + " body: " + incomingResponse.body());
                    String responseCode = incomingResponse.statusCode() + " :Error while PM boot: " + incomingResponse.body();
                    showErrorPage(responseCode);
                }
            }

            @Override
            public void responseReturn(final URLResponse urlResponse) {
            }
        });
        serviceRouter.processRequest(stopBootServiceSession);
    }

    public void wipeDeviceData(WipeDeviceDataCallback wipeDeviceDataCallback) {
        onWipeDeviceDataAction.action(cookieStorage, wipeDeviceDataCallback);
    }

    /**
     * STOPPING throws, INITIALIZING or STARTED only warns. initialize() runs first so injected
     * members exist before the boot service is registered and contacted.
     */
    public void start() throws InitializationException {
        if (this.state == PMMState.STOPPING) {
            throw new InitializationException("MobileManager: In the middle of system starting up or shutting down."
                    + "  Please check the manager state and try again once idle.");
        }
        if (this.state == PMMState.INITIALIZING || this.state == PMMState.STARTED) {
            IxnozoSDKLogger.warning("Mobile Manger start called while it is already started!");
            return;
        }

        initialize();

        IxnozoSDKLogger.trace("MobileManager: starting Ixnozo sdk...");
        // State stays INITIALIZING until the /boot/start handler reports the outcome.
        this.state = PMMState.INITIALIZING;
        // note the core/boot service gets registered before anything else!!
        registerBootService();

        this.networkReachabilityManager.startListening();
        memoryManager.startMemChecker(true);
        try {
            startBootService();
        } catch (MalformedURLException | ServiceRouterInternalErrorException exception) {
            // Request setup failures surface as an unchecked exception while state remains
            // INITIALIZING.
            throw new RuntimeException("Can't start the boot service do to an internal error!", exception);
        }
    }

    private boolean isInitializationAllowed() {
        // With four states this allows only IDLE.
        return state != PMMState.STOPPING && state != PMMState.INITIALIZING && state != PMMState.STARTED;
    }

    /**
     * A 200 sets STARTED. A body of exactly "Authentication was cancelled." returns to IDLE
     * without an error page, so a later start() can retry; any other failure also sets IDLE and
     * shows the error page.
     */
    void startBootService() throws MalformedURLException, ServiceRouterInternalErrorException {
        IxnozoSDKLogger.trace("MobileManager: Calling boot service now.");
        final ServiceSession startBootServiceSession = new ServiceSession(new URLRequest(IxnozoConstants.Services.baseURL() + "/boot/start", "POST"),
                new URLResponse(), new PMAPIResponseHandler() {

            @Override
            public void requestComplete(URLResponse incomingResponse) {
                int statusCode = incomingResponse.statusCode();
                if (statusCode == 200) {
                    MobileManager.this.state = PMMState.STARTED;
                    IxnozoSDKLogger.trace("MobileManager: start completed.");
                } else if (incomingResponse.body() != null && incomingResponse.body().equals("Authentication was cancelled.")) {
                    MobileManager.this.state = PMMState.IDLE;
                    IxnozoSDKLogger.trace("MobileManager: authentication cancelled... waiting for reboot.");
                } else {
                    MobileManager.this.state = PMMState.IDLE;
                    IxnozoSDKLogger.error(this, "!!!MobileManager: start responded with error code: " + statusCode + " body "
                            + incomingResponse.body());
                    String responseCode = incomingResponse.statusCode() + " :Error while PM boot: " + incomingResponse.body();
                    showErrorPage(responseCode);
                }
            }

            @Override
            public void responseReturn(final URLResponse urlResponse) {
            }

        });
        serviceRouter.processRequest(startBootServiceSession);
    }

    private void showErrorPage(String responseCode) {
        IxnozoSDKLogger.debug(this, "about to show serious error page now.");
        URLRequest urlRequest;
        try {
            // URLEncoder encodes spaces as "+" and ":" as "%3A", so "500 :Error while PM boot: x"
            // becomes "500+%3AError+while+PM+boot%3A+x". The IOException catch covers
            // UnsupportedEncodingException.
            final String url = IxnozoConstants.Services.baseURL() + "/window/showseriouserrorpage?e=" + java.net.URLEncoder.encode(responseCode, "UTF-8");
            urlRequest = new URLRequest(url, "POST");
        } catch (IOException exception) {
            IxnozoSDKLogger.error(this, "Invalid url, unable to show error page.", exception);
            return;
        }
        // The page is fire-and-forget; neither handler callback acts on the result.
        final ServiceSession showErrorPageSession = new ServiceSession(urlRequest, new URLResponse(), new PMAPIResponseHandler() {
            @Override
            public void requestComplete(final URLResponse urlResponse) {
                // nothing to do here
            }

            @Override
            public void responseReturn(final URLResponse urlResponse) {
            }

        });
        serviceRouter.processRequest(showErrorPageSession);

    }

    /**
     * Getter for the {@link NotificationSender}
     */
    public NotificationSender getNotificationSender() {
        return platform.getNotificationSender();
    }

    /**
     * Getter for the {@link NotificationRegistrar}
     */
    public NotificationRegistrar getNotificationRegistrar() {
        return platform.getNotificationRegistrar();
    }

    /**
     * A call during INITIALIZING throws. A call during STOPPING, or while IDLE with no capture
     * started, only warns. An IDLE manager after a failed boot still has capture running and is
     * torn down.
     */
    public void stop() throws InitializationException {
        if (this.state == PMMState.INITIALIZING) {
            throw new InitializationException("MobileManager: In the middle of system starting up.  Please check the "
                    + "manager state and try again once idle.");
        }

        if (this.state == PMMState.STOPPING || (this.state == PMMState.IDLE && !notificationCaptureStarted.get())) {
            IxnozoSDKLogger.warning("Mobile Manger stop called while it is already stopping or idle!");
            return;
        }

        this.state = PMMState.STOPPING;

        // Teardown stops listeners and checkers before unregistering every service, including
        // BootService.
        this.networkReachabilityManager.stopListening();
        memoryManager.stopMemChecker();
        NotifyServiceManager.controller.stopNotificationsCapture();
        serviceRouter.unregisterAllServices();
        // Clearing the flag makes the next initialize() register the listener and start capture
        // again.
        notificationCaptureStarted.set(false);
        this.state = PMMState.IDLE;
        IxnozoSDKLogger.trace("MobileManager: IxnozoMobileManager stopped.");
    }

    // ***********************************
    // Private Helper Methods Related Stuff
    // ***********************************

    private void registerBootService() {
        serviceRouter.registerService(BootService.class);
    }

    /**
     * Closes and cleans the database manager and platform, then nulls the listed collaborators and
     * the singleton; this object cannot be started again, and instance() will build a new one.
     */
    public void cleanup() {
        IxnozoSDKLogger.debug(this, "cleanup....");

        // release the event db and remote db
        IxnozoCouchbaseManager.defaultInstance().close(null);
        IxnozoCouchbaseManager.defaultInstance().cleanup();
        PlatformImpl.getInstance().cleanup();
        viewInterface = null;
        injector = null;
        configurationPreferences = null;
        cookieStorage = null;
        coreServicesList = null;
        internalConfigCache = null;
        localNotificationManager = null;
        networkReachabilityManager = null;
        ixnozoConnectionManager = null;
        secureStorageRequirements = null;
        serviceRouter = null;
        instance = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only logs; it releases nothing.
        IxnozoSDKLogger.debug(this, "finalize....");
    }

    /**
     * A no-op when no AuthenticationManager was set or built in initialize().
     */
    void restartAuthentication() {
        IxnozoSDKLogger.trace(this, "restartAuthentication: authenticationManager: " + authenticationManager);
        if (authenticationManager != null) {
            authenticationManager.restartAuthenticationIfNeeded();
        }
    }

    void cancelAuthentication() {
        IxnozoSDKLogger.trace(this, "cancelAuthentication: authenticationManager: " + authenticationManager);
        // Cancels only while authentication is in process; the offline authentication is cancelled
        // only if the manager returns one.
        if(authenticationManager != null && authenticationManager.isAuthenticationInProcess()) {
            authenticationManager.getOnlineAuthentication().cancelAuthentication();
            Optional.ofNullable(authenticationManager.getOfflineAuthentication()).ifPresent(OfflineAuthenticationInterface::cancelAuthentication);
        }
    }
}
