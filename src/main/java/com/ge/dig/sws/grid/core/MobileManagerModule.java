/*
 * Wires the SDK's core services into a Dagger 1 graph: each @Provides method builds or hands out
 * one service, and several also write into the process-wide PlatformImpl instance or static fields
 * of IxnozoMobileConfiguration and IxnozoCouchbaseManagerHybridUIHelper. The host calls
 * setViewInterface, setAuthenticationManager and setGraph on the module before the graph first
 * asks for context, window view, authentication or the service router, because singleton results
 * keep whatever those fields held at the first request. Several providers return shared instances
 * or stubs, so the @Singleton flag alone does not tell whether two requests share state.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.PreferencesChangedNotification;
import com.ge.dig.sws.grid.enums.NotificationError;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.MapConfigurationPreferences;
import com.ge.dig.sws.grid.platform.PMAssetsManager;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.UserSettingsPreferenceManager;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.util.ConfigurationFileManager;
import com.ge.dig.sws.grid.util.FileUtil;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import dagger.ObjectGraph;
import dagger.Provides;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.CookiePolicy;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

@dagger.Module(complete = false,
		injects = { MobileManager.class,
				UAACredentialsAuthentication.class, UAABrowserAuthentication.class,
				AuthenticationManager.class,
				CachedUserManager.class,
				IxnozoCouchbaseManager.class
		},
		library = true)
public class MobileManagerModule {

	// Set only through setViewInterface, which ignores null; read on each call of
	// providesWindowView, providesCBContext and providesViewInterface.
	ViewInterface viewInterface;
	private I18nHandler i18nHandler;
	private HTTPCookieStorage httpCookieStorage;
	// Parent of the ServicesModule child graph built in providesServiceRouter; set by setGraph.
	private ObjectGraph graph;
    // Created lazily in providesNetworkReachabilityManager and reused after that.
    private ReachabilityManager networkReachabilityManager;
    // Created on the first providesIxnozoConnectionManager call; setAuthenticationManager keeps
    // its authenticationManager in step.
    private IxnozoConnectionManager ixnozoConnectionManager;
    // Null until setAuthenticationManager runs; providesAuthenticationManager returns it as is.
    AuthenticationManager authenticationManager;
    // Fixed file name in the JVM temp directory, shared by every module instance and every
    // ConfigurationFileManager from providesConfigCacheFile.
    static final File cacheFile = new File(System.getProperty("java.io.tmpdir"),"cacheFile.properties");

	@Provides @Singleton NotificationBus providesNotificationBus() {
		return NotificationBus.defaultInstance();
	}

	@Provides
	public AuthenticationManager providesAuthenticationManager(){
	    return authenticationManager;
    }

    @Provides CachedUserManager providesCachedUserManager(){
        return new CachedUserManager(PlatformImpl.getInstance().getFilesDirectory());
    }

    @Provides
    public AuthenticationFactory providesAuthenticationFactory(){
        return new AuthenticationFactory();
    }

	@Provides @Singleton
	public Platform providesPlatform(PlatformContext platformContext, WindowView windowView, IxnozoConnectionManager connectionManager,
									 DBManager ixnozoCouchbaseManager, AuthenticationManager authenticationManager, CookieStorage cookieStorage, URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory) {
		// Updates the process-wide PlatformImpl instead of building a new platform; context, URL
		// handler factory, cookie storage and local notification manager are filled only when
		// empty, while window view, DB manager, authentication and connection manager are
		// overwritten each time.
		PlatformImpl platform = PlatformImpl.getInstance();
		if (null == PlatformImpl.getInstance().context()) {
			platform.setContext(platformContext);
		}

		platform.setWindowView(windowView);
		platform.setDbManager(ixnozoCouchbaseManager);
		platform.setAuthenticationManager(authenticationManager);
		platform.setIxnozoConnectionManager(connectionManager);
		if(null == platform.getUrlStreamProtocolHandlerFactory())
			platform.setUrlStreamProtocolHandlerFactory(urlStreamProtocolHandlerFactory);
		if(null == platform.getCookieStorage()) {
			platform.setCookieStorage(cookieStorage);
		}
		if(platform.getLocalNotificationManager() == null) {
			// A direct call bypasses the graph's singleton cache, so this manager is a separate
			// instance from the one injected under IxnozoLocalNotificationManager.
			platform.setLocalNotificationManager(providesLocalNotificationManager());
		}
		return platform;
	}

    @Provides  @Singleton
    public DBManager providersIxnozoCouchbaseManager(PMAssetsManager assetsManager ,UserSettingsPreference preference,SecureStorage secureStorage) {
        // The cast requires the shared default DBManager to be an IxnozoCouchbaseManager; any
        // other class throws ClassCastException here.
        IxnozoCouchbaseManager dbManager = (IxnozoCouchbaseManager) IxnozoCouchbaseManager.defaultInstance();
        // These are static, so every user of the helper sees the values from the most recent call.
        IxnozoCouchbaseManagerHybridUIHelper.assetsManager = assetsManager;
        IxnozoCouchbaseManagerHybridUIHelper.preferences = preference;
        dbManager.setSecureStorage(secureStorage);
        return dbManager;
    }

	@Provides @Singleton
	public URLStreamProtocolHandlerFactory providesURLStreamProtocolHandlerFactory(final ServiceRouter serviceRouter) {
		// Reuses a factory already on PlatformImpl so schemes registered earlier are kept.
		URLStreamProtocolHandlerFactory factory = PlatformImpl.getInstance().getUrlStreamProtocolHandlerFactory();
		if(null==factory) {
			factory = new URLStreamProtocolHandlerFactory();
		}
		Map<String,SDKStreamHandler> streamHandlers = new HashMap<String,SDKStreamHandler>() {{
			put("http",new HTTPURLStreamHandler(serviceRouter));
			put("https",new HTTPSURLStreamHandler(serviceRouter));
		}};
		// A scheme is registered only if the factory cannot already handle it; if https was
		// registered earlier, only http gets the router-backed handler. Each allocator returns the
		// same handler object every time it is asked.
		for(final Map.Entry<String,SDKStreamHandler> scheme : streamHandlers.entrySet()) {
			if(!factory.canHandleScheme(scheme.getKey()))
				factory.registerScheme(scheme.getKey(), new URLSchemeAllocator() {
					@Override
					public URLStreamHandler createStreamHandler() {
						return scheme.getValue();
					}
				});
		}

		streamHandlers.clear();



		return factory;
	}

	@Provides
	public MobileManager.OnValueChangeAction providesOnValueChangeAction(PlatformContext context) {
		// Needs a non-null context; with no viewInterface set, providesCBContext yields null and
		// getFilesDir throws.
		return new ServerEndpointChangedAction(context.getFilesDir());
	}

    @Provides
    public MobileManager.OnWipeDeviceDataAction providesOnWipeUserDataAction(PlatformContext context) {
        return new WipeDeviceDataAction(context.getFilesDir());
    }

	@Provides
	@Singleton
	public CookieStorage providesCookieStorage() {
        CookiePersister cookiePersister = new CookiePersister();
        // CookiePolicy.ACCEPT_ALL makes the store accept cookies from any server.
        return new HTTPCookieStorage(new CookieStoreManager(null, CookiePolicy.ACCEPT_ALL,cookiePersister));
	}
	@Provides
	public ConnectionFactory providesConnectionFactory() {
		return new ConnectionFactory();
	}
	@Provides @Singleton
	public ServiceRouter providesServiceRouter() {
		ServiceRouterImpl serviceRouter = new ServiceRouterImpl();
		// Without a graph the router is returned with no service provider; since the binding is a
		// singleton, setGraph must run before the first request or the router stays without one.
		if(graph != null) {
			ServicesModule servicesModule = new ServicesModule();
			// The child graph adds ServicesModule to this graph; the module receives the child,
			// and the provider is injected from it before being added to the router.
			ObjectGraph newGraph = this.graph.plus(servicesModule);
			servicesModule.setObjectGraph(newGraph);
			DaggerServiceProvider daggerServiceProvider = new DaggerServiceProvider();
			newGraph.inject(daggerServiceProvider);
			serviceRouter.addServiceProvider(daggerServiceProvider);
		}

		return serviceRouter;
	}
	@Provides
    @Singleton
	public IxnozoConnectionManager providesIxnozoConnectionManager(AuthenticationManager authenticationManager, ConnectionTypeProvider connectionTypeProvider) {
        // Created once; the authenticationManager argument is used only at creation, later changes
        // arrive through setAuthenticationManager.
        if(ixnozoConnectionManager == null) {
            ixnozoConnectionManager = new IxnozoConnectionManager();
            ixnozoConnectionManager.authenticationManager = authenticationManager;
        }
        // Replaced on every call, and may be null when providesConnectionTypeProvider found no
        // ConnectionTypeProvider.
        ixnozoConnectionManager.setConnectionTypeProvider(connectionTypeProvider);
        return ixnozoConnectionManager;
	}

	// Not a singleton, yet it always yields the singleton IxnozoConnectionManager.
	@Provides public ConnectionManager providesConnectionManager(IxnozoConnectionManager ixnozoConnectionManager) {
		return ixnozoConnectionManager;
	}

	@Provides @Singleton public ConnectionTypeProvider providesConnectionTypeProvider(
			ReachabilityManager reachabilityManager) {

		// When the reachability manager also implements ConnectionTypeProvider, one object serves
		// both keys; otherwise the binding yields null.
		if(reachabilityManager instanceof ConnectionTypeProvider) {
			return (ConnectionTypeProvider) reachabilityManager;
		}

		return null;
	}

	@Provides @Singleton public ReachabilityManager providesNetworkReachabilityManager() {
	    // Kept in a field so repeated calls, even outside the graph's singleton cache, return one
	    // instance.
	    if(networkReachabilityManager == null) {
            networkReachabilityManager = new JavaNetworkConnectivity(4, TimeUnit.SECONDS);
        }
        return networkReachabilityManager;
	}


	@Provides @Singleton public UserSessionManager providesUserSessionManager() {
		return UserSessionManager.sharedInstance();
	}

	// A fresh mutable set on each call. HashSet gives no iteration order, so nothing may depend on
	// the order of these 16 classes.
	@Provides
	public Set<Class> providesCoreServices(){

		Set<Class> coreServices = new HashSet<>();
		coreServices.add(CDBService.class);
		coreServices.add(DBService.class);
		coreServices.add(LogService.class);
		coreServices.add(UserAuthService.class);
		coreServices.add(WindowService.class);
		coreServices.add(ConnectivityService.class);
		coreServices.add(NotifyService.class);
		coreServices.add(UserService.class);
		coreServices.add(VersionService.class);
		coreServices.add(SecureStorageService.class);
		coreServices.add(UserSettingsService.class);
		coreServices.add(TouchIDService.class);
		coreServices.add(OpenURLService.class);
        coreServices.add(CommandService.class);
		coreServices.add(com.ge.dig.sws.grid.services.OrientationDetectionService.class);
		coreServices.add(com.ge.dig.sws.grid.services.ProximitySensorService.class);
		return coreServices;
	}

	@Provides
	public ConfigurationPreferences providesConfigurationPreferences(UserSettingsPreference userSettingsPreference){
		IxnozoSDKLogger.trace(this,"providing configuration preferences");
		// View defaults are merged first and user settings after, so for a key in both the user
		// value is written last; the result is the shared static provider, not a copy.
		addDefaultPropertiesToConfigurationProperties(viewInterface);
		if(userSettingsPreference!= null) {
			IxnozoMobileConfiguration.ConfigurationPreferencesProvider.putAll(userSettingsPreference.getAllPreferences());
		}
		return IxnozoMobileConfiguration.ConfigurationPreferencesProvider;
	}


	@Provides
	public WindowView providesWindowView(){
		WindowView windowView = null;
		// Null while no viewInterface is set, and returned to the caller unchecked.
		if(viewInterface!= null) {
			windowView = viewInterface.getWindowView();
		}
		IxnozoSDKLogger.trace(this,"providing window view: "+windowView);
		return windowView;
	}

	@Provides
	public PlatformContext providesCBContext(){
		PlatformContext platformContext = null;
		if(viewInterface != null) {
			platformContext = viewInterface.getContext();
		}
		IxnozoSDKLogger.trace(this, "providing context: " + platformContext);
		return platformContext;
	}

	@Provides
	public ConfigurationFileManager providesConfigCacheFile() {
		return new ConfigurationFileManager(cacheFile);
	}

	@Provides
	ViewInterface providesViewInterface() {
		return viewInterface;
	}

    @Provides
    public SecureStorageRequirements providesDeviceInfo(PlatformContext context){
        // Rebuilt on each request from the configured secure-storage properties file and
        // PlatformImpl's files directory.
        File SecureStoragePropertiesFile = new FileUtil().getWriteTableCopy(IxnozoMobileConfiguration.secureStoragePropertiesFilename,context);
        return new DefaultSecureStorageRequirements(SecureStoragePropertiesFile, PlatformImpl.getInstance().getFilesDirectory());
    }

	@Provides
    public UserSettingsPreference providesUserSettingsPreference(PlatformContext context){
        File uiFile = new FileUtil().getWriteTableCopy(IxnozoMobileConfiguration.configurationPropertiesFilename, context);

        ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(uiFile);
		// The subclass writes the preference to its file-backed store, mirrors it into the shared
		// ConfigurationPreferencesProvider, then posts PreferencesChangedNotification, so
		// listeners read the new value; it needs that provider non-null, which
		// addDefaultPropertiesToConfigurationProperties ensures once run.
		return new UserSettingsPreferenceManager(configurationFileManager) {
			@Override
			public void setPreference(String key, Object value) {
				super.setPreference(key, value);
				IxnozoMobileConfiguration.ConfigurationPreferencesProvider.setPreference(key, value);
				PlatformImpl.getInstance().getNotificationSender().postNotification(new PreferencesChangedNotification());
			}
		};
    }

	private File getFilesDir(File file) {
		// Walks up parent folders until a name ends with "files": for /a/files/b/c it returns
		// /a/files. With no such ancestor, getParentFile eventually yields null and the next
		// getName call throws.
		while(!file.getName().endsWith("files"))
		{
			file = file.getParentFile();
		}

		return file;
	}

    @Provides @Singleton
    public SecureStorage providesSecureStorage(SecureStorageRequirements requirements, TouchID touchID){
        // Singleton, so it keeps the requirements and TouchID it received at first creation.
        return new SecureStorageManager(requirements,touchID);
	}

	@Provides public I18nHandler providesI18n() {
		return new I18nManager(IxnozoMobileConfiguration.configurationBundleName);
	}

	@Provides
	public TouchID providesTouchID(){
		return new TouchIDManager();
	}

	@Provides @Singleton
	public IxnozoLocalNotificationManager providesLocalNotificationManager(){
		// Every operation answers its callback at once with failure,
		// NotificationError.NOT_IMPLEMENTED and an empty JSONArray; nothing is scheduled or
		// stored.
		return new IxnozoLocalNotificationManager() {
			private void throwNotImplementedError(IxnozoNotificationCallback callback) {
				callback.onComplete(false, NotificationError.NOT_IMPLEMENTED, new JSONArray());

			}

			@Override
			public void scheduleNotification(JSONObject options, IxnozoNotificationCallback callback) {
				throwNotImplementedError(callback);
			}

			@Override
			public void cancelNotification(JSONObject options, IxnozoNotificationCallback callback) {
				throwNotImplementedError(callback);
			}

			@Override
			public void cancelAllNotifications(IxnozoNotificationCallback callback) {
				throwNotImplementedError(callback);
			}

			@Override
			public void getNotifications(IxnozoNotificationCallback callback) {
				throwNotImplementedError(callback);
			}
		};
	}
	@Provides @Singleton
	public PMAssetsManager providesPMAssetsManager(){
		// Each asset operation reports failure with a FileNotFoundException, and isFilePresent
		// returns false for any path.
		return new PMAssetsManager() {
			@Override
			public void copyAssets(String s, String stringData, AssetsCallback assetsCallback) {
				assetsCallback.onComplete(false, new FileNotFoundException("File not found."));
			}

            @Override
            public void removeAssets(String filePath, AssetsCallback assetsCallback) {
                assetsCallback.onComplete(false, new FileNotFoundException("File not found."));
            }

			@Override
			public boolean isFilePresent(String s) {
				return false;
			}
		};
	}

    @Provides
    @Singleton
    public MemoryUsageCheckManager providesMemoryUsageCheckManager(MemoryUsageChecker memoryUsageChecker) {
        return new MemoryUsageCheckManager(memoryUsageChecker);
    }

    @Provides
    public MemoryUsageChecker providesMemoryUsageChecker(){
        // Reports a new empty usage map on every call.
        return new MemoryUsageChecker() {
            @Override
            public Map<String, Object> getCurrentUsage() {
                return new HashMap<>();
            }
        };
    }

	// Must run before the ServiceRouter is first requested.
	public void setGraph(ObjectGraph graph) {
		this.graph = graph;
	}

	public void setViewInterface(ViewInterface viewInterface) {
		IxnozoSDKLogger.trace(this, "Setting viewInterface: " + viewInterface);

		// Null is ignored, keeping any earlier view interface.
		if(viewInterface == null) {
			return;
		}

		this.viewInterface = viewInterface;

		// PlatformImpl's context and window view are filled only if still unset, so there the
		// first view interface wins even though this field is replaced.
		if(PlatformImpl.getInstance().context() == null) {
			PlatformImpl.getInstance().setContext(viewInterface.getContext());
		}

		if(PlatformImpl.getInstance().windowView() == null) {
			PlatformImpl.getInstance().setWindowView(viewInterface.getWindowView());
		}

		addDefaultPropertiesToConfigurationProperties(viewInterface);
	}

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
        // Moves an existing connection manager onto the new authentication manager; before one
        // exists, providesIxnozoConnectionManager copies the value at creation.
        if(ixnozoConnectionManager!=null)
            ixnozoConnectionManager.authenticationManager = authenticationManager;
    }

    private void addDefaultPropertiesToConfigurationProperties(ViewInterface viewInterface){
        // Creates the shared preferences object on first use; later calls add the view's defaults
        // on top of the existing entries.
        if(IxnozoMobileConfiguration.ConfigurationPreferencesProvider==null)
            IxnozoMobileConfiguration.ConfigurationPreferencesProvider = new MapConfigurationPreferences(null);
        if(viewInterface!=null)
            IxnozoMobileConfiguration.ConfigurationPreferencesProvider.putAll(viewInterface.getDefaultPreferences());
    }
}
