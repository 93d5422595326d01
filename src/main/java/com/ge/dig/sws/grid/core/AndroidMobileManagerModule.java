/*
 * Supplies the Android-specific implementations of the app's managers to a Dagger 1 graph,
 * overriding bindings from MobileManagerModule. The constructor registers an activity tracker with
 * the Application and seeds PlatformImpl with cookie storage, a local notification manager and the
 * database manager. Callers then wire the module with setGraph, setViewInterface and
 * setAuthenticationManager. Several providers read the fields those setters fill, so the setters
 * must run before the matching objects are requested. The view and the authentication manager are
 * held through weak references, so their providers can return null once the referents are
 * collected.
 */
package com.ge.dig.sws.grid.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ge.dig.sws.grid.core.notifications.PreferencesChangedNotification;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.MapConfigurationPreferences;
import com.ge.dig.sws.grid.platform.PMAssetsManager;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.services.OrientationChangeManager;
import com.ge.dig.sws.grid.services.OrientationChangeManagerImpl;
import com.ge.dig.sws.grid.services.ProximityManager;
import com.ge.dig.sws.grid.services.ProximityManagerImpl;
import com.ge.dig.sws.grid.util.ConfigurationFileManager;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

@Module(
        library = true,
        injects = {
                MobileManager.class,
        },
        includes = {
                MobileManagerModule.class
        },
        overrides = true

)
public class AndroidMobileManagerModule {

    // Static, so the user-settings object and its preference listener are created once per
    // process, even if several modules are built.
    static AndroidUserSettingsPreference androidUserSettingsPreference;
    private final Context androidContext;
    private final CurrentActivityProviderImpl activityProvider;
    private ObjectGraph graph;
    // Null until setViewInterface runs. providesCBContext, providesWindowView and getPreferences
    // dereference it without a null check, so they need that call first.
    private WeakReference<ViewInterface> viewInterface;
    private WeakReference<AuthenticationManager> authenticationManager;
    private IxnozoConnectionManager ixnozoConnectionManager;
    // Kept in a field because SharedPreferences holds registered listeners only weakly. Without
    // this reference the listener could be collected and change notifications would stop.
    private OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    public AndroidMobileManagerModule(Context androidContext) {
        this.androidContext = androidContext;
        // The cast requires the application context to be an Application; otherwise a
        // ClassCastException is thrown here.
        Application applicationContext = (Application) androidContext.getApplicationContext();

        // Assigned before registration, so the object receiving lifecycle callbacks is the same
        // one providesActivityProvider returns.
        activityProvider = getActivityLifeCycleCallback();

        applicationContext.registerActivityLifecycleCallbacks(activityProvider);

        PlatformImpl.getInstance().setCookieStorage(new AndroidCookieStorage());
        // Calls the provider method directly, outside the graph, so this instance is separate from
        // the one the @Singleton binding creates.
        PlatformImpl.getInstance().setLocalNotificationManager(providesLocalNotificationManager());
        PlatformImpl.getInstance().setDbManager(IxnozoCouchbaseManager.defaultInstance());
    }

    @Provides
    public ConfigurationFileManager providesConfigCacheFile(Context context) {
        // Each call builds a new manager around the same file, cachefile.properties, inside the
        // app's cache directory.
        return new ConfigurationFileManager(new File(context.getCacheDir(), "cachefile.properties"));
    }

    @Provides
    public PlatformContext providesCBContext() {
        // Returns null once the view has been collected, and throws a NullPointerException if
        // setViewInterface was never called.
        ViewInterface viewIntf = viewInterface.get();
        if (viewIntf == null) {
            return null;
        }
        return viewIntf.getContext();
    }

    @Provides
    public WindowView providesWindowView() {
        ViewInterface viewIntf = viewInterface.get();
        if (viewIntf == null) {
            return null;
        }
        return viewIntf.getWindowView();
    }

    @Provides
    public ActivityProvider providesActivityProvider() {
        return activityProvider;
    }

    @Provides
    public Context providesAndroidContext() {
        return androidContext;
    }

    @Provides
    @Singleton
    public ConnectionTypeProvider providesConnectionTypeProvider() {
        return new AndroidConnectivityTypeProvider(androidContext);
    }

    @Provides
    @Singleton
    public ProximityManager providesProximitySensorService() {
        return new ProximityManagerImpl(androidContext);
    }

    @Provides
    public OrientationChangeManager providesOrientationChangeManager() {
        return OrientationChangeManagerImpl.getInstance();
    }

    @Provides
    @Singleton
    public CookieStorage providesCookieStorage() {
        HTTPCookieStorage cookieStorage = new AndroidCookieStorage();
        // Session cookies are dropped when the storage is built, which happens once per graph
        // because of @Singleton.
        cookieStorage.clearSessionCookies();
        return cookieStorage;
    }

    @Provides
    @Singleton
    public ReachabilityManager providesReachabilityManager() {
        return new ReachabilityManager();
    }

    @Provides
    @Singleton
    public ServiceRouter providesServiceRouter() {
        ServicesModule servicesModule = new ServicesModule();
        // Requires setGraph first. The child graph layers ServicesModule's bindings over this
        // graph and is handed back to ServicesModule. It then injects the DaggerServiceProvider
        // that gets registered with the router.
        ObjectGraph graph = this.graph.plus(servicesModule);
        servicesModule.setObjectGraph(graph);
        DaggerServiceProvider provider = new DaggerServiceProvider();
        graph.inject(provider);
        ServiceRouterImpl router = new ServiceRouterImpl();
        router.addServiceProvider(provider);

        return router;
    }

    @Provides
    @Singleton
    public ConfigurationPreferences providesConfigurationPreference(Platform platform) {
        // Defaults come from the view's default preferences, or from an empty map when the view is
        // gone.
        return new ConfigurationManager(getPreferences(), androidContext, platform);
    }

    @Provides
    @Singleton
    public UserSettingsPreference providesUserSettingsPreference(NotificationBus notificationSender) {
        // Guarded by the static field, so only the first call creates the settings and registers
        // the change listener. Later calls, even with a different bus, return the cached object.
        if (androidUserSettingsPreference == null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(androidContext);
            androidUserSettingsPreference = new AndroidUserSettingsPreference(
                    getPreferences(), sharedPreferences);
            onSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener(notificationSender);
            sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        return androidUserSettingsPreference;
    }

    @Provides
    @Singleton
    public IxnozoLocalNotificationManager providesLocalNotificationManager() {
        return new IxnozoLocalNotificationManagerImpl(androidContext);
    }

    @Provides
    @Singleton
    public PMAssetsManager providesPMAssetsManager() {
        return new PMAssetsManagerImpl(androidContext);
    }

    @Provides
    public TouchID providesTouchID(AndroidTouchID androidTouchID) {
        return androidTouchID;
    }

    @Provides
    @Singleton
    public SecureStorageRequirements providesSecureStorageRequirements() {
        return new SecureStorageRequirementsImpl(androidContext);
    }

    @Provides
    public MemoryUsageChecker providesMemoryUsageChecker() {
        return new AndroidMemChecker(androidContext);
    }

    @Provides
    public AuthenticationManager providesAuthenticationManager() {
       // Null when setAuthenticationManager was never called, and also null once the weakly held
       // manager has been collected.
       if (null == authenticationManager) {
           return null;
       }
       return  authenticationManager.get();
    }

    @Provides
    @Singleton
    public IxnozoConnectionManager providesIxnozoConnectionManager(AuthenticationManager authenticationManager, ConnectionTypeProvider connectionTypeProvider) {
        //share the same instance if IxnozoConnectionManager had already been created.
        if (ixnozoConnectionManager == null) {
            ixnozoConnectionManager = new IxnozoConnectionManager();
            // The authentication manager is set only when the instance is first created, so a
            // later call with a different manager keeps the first one.
            ixnozoConnectionManager.authenticationManager = authenticationManager;
        }
        // The connection type provider, by contrast, is replaced on every call.
        ixnozoConnectionManager.setConnectionTypeProvider(connectionTypeProvider);

        return ixnozoConnectionManager;
    }

    public void setGraph(ObjectGraph graph) {
        this.graph = graph;
    }

    public void setViewInterface(ViewInterface viewInterface) {
        this.viewInterface = new WeakReference<>(viewInterface);
        // Context and window view are set on PlatformImpl only if still unset, so the first view's
        // values stay. Cookie storage and the local notification manager below are replaced with
        // new instances on every call.
        if (PlatformImpl.getInstance().context() == null) {
            PlatformImpl.getInstance().setContext(viewInterface.getContext());
        }
        if (PlatformImpl.getInstance().windowView() == null) {
            PlatformImpl.getInstance().setWindowView(viewInterface.getWindowView());
        }
        PlatformImpl.getInstance().setCookieStorage(new AndroidCookieStorage());
        PlatformImpl.getInstance().setLocalNotificationManager(providesLocalNotificationManager());

        // The static provider is built from the first view's default preferences; later views only
        // replace its defaults.
        if (IxnozoMobileConfiguration.ConfigurationPreferencesProvider == null) {
            IxnozoMobileConfiguration.ConfigurationPreferencesProvider = new MapConfigurationPreferences(viewInterface.getDefaultPreferences());
        } else {
            IxnozoMobileConfiguration.ConfigurationPreferencesProvider.setDefaults(viewInterface.getDefaultPreferences());
        }
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        // Held weakly, so the caller must keep its own strong reference for
        // providesAuthenticationManager to go on returning it.
        this.authenticationManager = new WeakReference<>(authenticationManager);
    }

    private Map<String, Object> getPreferences() {
        ViewInterface viewIntf = viewInterface.get();
        if (viewIntf == null) {
            // A new empty map on each call, so callers see no defaults while the view is missing.
            return new HashMap<>();
        }
        return viewIntf.getDefaultPreferences();
    }

    public CurrentActivityProviderImpl getActivityLifeCycleCallback() {
        return new CurrentActivityProviderImpl();
    }

    // Reports the most recently resumed activity. Only onActivityResumed updates the field, so it
    // is null before the first resume and keeps pointing at an activity after that activity pauses
    // or is destroyed.
    static class CurrentActivityProviderImpl implements Application.ActivityLifecycleCallbacks, ActivityProvider {

        Activity currentActivity;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            this.currentActivity = activity;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public Activity currentActivity() {
            return currentActivity;
        }
    }

    private static class OnSharedPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final NotificationBus notificationSender;

        public OnSharedPreferenceChangeListener(NotificationBus notificationSender) {
            this.notificationSender = notificationSender;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            PreferencesChangedNotification preferencesChangedNotification = new PreferencesChangedNotification();
            // Posts a fresh PreferencesChangedNotification for every change, whatever key s names,
            // so subscribers learn that something changed but not what.
            notificationSender.postNotification(preferencesChangedNotification);
        }
    }
}
