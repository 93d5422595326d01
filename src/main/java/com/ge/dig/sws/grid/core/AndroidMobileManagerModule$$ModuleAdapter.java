/*
 * Exposes each @Provides method of AndroidMobileManagerModule to a Dagger 1 object graph as a
 * named binding, and describes the module itself: what it injects, what it includes and its flags.
 * getBindings registers one nested adapter per provider method, keyed by the fully qualified name
 * of the type that method supplies. For an adapter with parameters, the linker first calls attach
 * to look up the parameters' bindings, then getDependencies to learn them, and only after that
 * get. get then calls the module method with the resolved values. Adapters whose methods take no
 * parameters skip the first two steps and call the module directly.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;

import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.PMAssetsManager;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.services.OrientationChangeManager;
import com.ge.dig.sws.grid.services.ProximityManager;
import com.ge.dig.sws.grid.util.ConfigurationFileManager;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class AndroidMobileManagerModule$$ModuleAdapter extends ModuleAdapter<AndroidMobileManagerModule> {
  /**
   * Members-injection key for MobileManager, the one class listed under injects on the module. The
   * "members/" prefix keeps this key apart from a provides key for the same type.
   */
  private static final String[] INJECTS = { "members/com.ge.dig.sws.grid.core.MobileManager", };
  /**
   * Empty, because the module asks for no static-field injection.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * MobileManagerModule is pulled in with this module. Because overrides is true below, bindings
   * here may replace bindings with the same key from other modules.
   */
  private static final Class<?>[] INCLUDES = {
      MobileManagerModule.class,
  };

  public AndroidMobileManagerModule$$ModuleAdapter() {
    // The arguments mirror the @Module annotation, where overrides, complete and library are all
    // true. The module may replace other bindings, must be resolvable by itself together with its
    // includes, and is not reported for bindings nobody uses.
    super(AndroidMobileManagerModule.class, INJECTS, STATIC_INJECTIONS, true /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override public void getBindings(BindingsGroup map, AndroidMobileManagerModule module) {
    map.contributeProvidesBinding("com.ge.dig.sws.grid.util.ConfigurationFileManager", new ProvidesConfigCacheFileProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.PlatformContext", new ProvidesCBContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.WindowView", new ProvidesWindowViewProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ActivityProvider", new ProvidesActivityProviderProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvidesAndroidContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ConnectionTypeProvider", new ProvidesConnectionTypeProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.services.ProximityManager", new ProvidesProximitySensorServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.services.OrientationChangeManager", new ProvidesOrientationChangeManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.CookieStorage", new ProvidesCookieStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ReachabilityManager", new ProvidesReachabilityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", new ProvidesServiceRouterProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ConfigurationPreferences", new ProvidesConfigurationPreferenceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.UserSettingsPreference", new ProvidesUserSettingsPreferenceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.IxnozoLocalNotificationManager", new ProvidesLocalNotificationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.PMAssetsManager", new ProvidesPMAssetsManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.TouchID", new ProvidesTouchIDProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.util.SecureStorageRequirements", new ProvidesSecureStorageRequirementsProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.MemoryUsageChecker", new ProvidesMemoryUsageCheckerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.AuthenticationManager", new ProvidesAuthenticationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.IxnozoConnectionManager", new ProvidesIxnozoConnectionManagerProvidesAdapter(module));
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesIxnozoConnectionManager(com.ge.dig.sws.grid.core.AuthenticationManager, com.ge.dig.sws.grid.core.ConnectionTypeProvider)}.
   */
  public static final class ProvidesIxnozoConnectionManagerProvidesAdapter extends ProvidesBinding<IxnozoConnectionManager> {
    /**
     * The module whose providesIxnozoConnectionManager builds the result; each adapter holds the
     * module instance passed to getBindings.
     */
    private final AndroidMobileManagerModule module;

    /**
     * Filled by attach and null until the linker has attached this adapter, so get must not run
     * before attach.
     */
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<ConnectionTypeProvider> connectionTypeProvider;

    public ProvidesIxnozoConnectionManagerProvidesAdapter(AndroidMobileManagerModule module) {
      // The arguments are the provided key, the singleton flag, the owning module class and the
      // method name. true here matches @Singleton on providesIxnozoConnectionManager, so the graph
      // reuses the first result.
      super("com.ge.dig.sws.grid.core.IxnozoConnectionManager", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesIxnozoConnectionManager");
      this.module = module;
      // Marks the binding as belonging to a library module, so the graph does not flag it when
      // nothing requests it.
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Asks the linker for both parameter bindings, naming AndroidMobileManagerModule as the
      // requester and using this class's loader to resolve the key types.
      authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.dig.sws.grid.core.AuthenticationManager", AndroidMobileManagerModule.class, getClass().getClassLoader());
      connectionTypeProvider = (Binding<ConnectionTypeProvider>) linker.requestBinding("com.ge.dig.sws.grid.core.ConnectionTypeProvider", AndroidMobileManagerModule.class, getClass().getClassLoader());
    }

    /**
     * Reports both parameter bindings as provision dependencies so the linker can check and link
     * them. Nothing is members-injected, so injectMembersBindings is left untouched.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(authenticationManager);
      getBindings.add(connectionTypeProvider);
    }

    @Override public IxnozoConnectionManager get() {
      // The AuthenticationManager binding maps to providesAuthenticationManager, which may yield
      // null when the module holds no live manager. That value is passed on unchanged with the
      // connection type provider.
      return module.providesIxnozoConnectionManager(authenticationManager.get(), connectionTypeProvider.get());
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesAuthenticationManager()}.
   */
  public static final class ProvidesAuthenticationManagerProvidesAdapter extends ProvidesBinding<AuthenticationManager> {
    private final AndroidMobileManagerModule module;

    public ProvidesAuthenticationManagerProvidesAdapter(AndroidMobileManagerModule module) {
      // false matches the absence of @Singleton on the module method. Each get calls
      // providesAuthenticationManager again, which rereads the module's weak reference per
      // request.
      super("com.ge.dig.sws.grid.core.AuthenticationManager", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesAuthenticationManager");
      this.module = module;
      setLibrary(true);
    }

    /**
     * No attach or getDependencies override is needed, because the module method takes no
     * parameters.
     */
    @Override public AuthenticationManager get() {
      return module.providesAuthenticationManager();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesMemoryUsageChecker()}.
   */
  public static final class ProvidesMemoryUsageCheckerProvidesAdapter extends ProvidesBinding<MemoryUsageChecker> {
    private final AndroidMobileManagerModule module;

    public ProvidesMemoryUsageCheckerProvidesAdapter(AndroidMobileManagerModule module) {
      // Not a singleton, so every request builds a new AndroidMemChecker through the module.
      super("com.ge.dig.sws.grid.core.MemoryUsageChecker", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesMemoryUsageChecker");
      this.module = module;
      setLibrary(true);
    }

    @Override public MemoryUsageChecker get() {
      return module.providesMemoryUsageChecker();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesSecureStorageRequirements()}.
   */
  public static final class ProvidesSecureStorageRequirementsProvidesAdapter extends ProvidesBinding<SecureStorageRequirements> {
    private final AndroidMobileManagerModule module;

    public ProvidesSecureStorageRequirementsProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton, so the graph keeps the one SecureStorageRequirementsImpl the module builds.
      super("com.ge.dig.sws.grid.util.SecureStorageRequirements", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesSecureStorageRequirements");
      this.module = module;
      setLibrary(true);
    }

    @Override public SecureStorageRequirements get() {
      return module.providesSecureStorageRequirements();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesTouchID(com.ge.dig.sws.grid.core.AndroidTouchID)}.
   */
  public static final class ProvidesTouchIDProvidesAdapter extends ProvidesBinding<TouchID> {
    private final AndroidMobileManagerModule module;

    /**
     * Binding for the concrete AndroidTouchID. getBindings registers no key for that type, so the
     * linker must resolve it from elsewhere in the graph.
     */
    private Binding<AndroidTouchID> androidTouchID;

    public ProvidesTouchIDProvidesAdapter(AndroidMobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.TouchID", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesTouchID");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      androidTouchID = (Binding<AndroidTouchID>) linker.requestBinding("com.ge.dig.sws.grid.core.AndroidTouchID", AndroidMobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(androidTouchID);
    }

    @Override public TouchID get() {
      // Returns the AndroidTouchID instance itself under the TouchID key. This binding is not a
      // singleton, so reuse depends on how the AndroidTouchID binding is scoped.
      return module.providesTouchID(androidTouchID.get());
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesPMAssetsManager()}.
   */
  public static final class ProvidesPMAssetsManagerProvidesAdapter extends ProvidesBinding<PMAssetsManager> {
    private final AndroidMobileManagerModule module;

    public ProvidesPMAssetsManagerProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton, so a single PMAssetsManagerImpl serves every injection in this graph.
      super("com.ge.dig.sws.grid.platform.PMAssetsManager", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesPMAssetsManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public PMAssetsManager get() {
      return module.providesPMAssetsManager();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesLocalNotificationManager()}.
   */
  public static final class ProvidesLocalNotificationManagerProvidesAdapter extends ProvidesBinding<IxnozoLocalNotificationManager> {
    private final AndroidMobileManagerModule module;

    public ProvidesLocalNotificationManagerProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton in the graph. The module constructor and setViewInterface also call
      // providesLocalNotificationManager directly, bypassing this binding and building separate
      // instances.
      super("com.ge.dig.sws.grid.core.IxnozoLocalNotificationManager", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesLocalNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public IxnozoLocalNotificationManager get() {
      return module.providesLocalNotificationManager();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesUserSettingsPreference(com.ge.dig.sws.grid.core.NotificationBus)}.
   */
  public static final class ProvidesUserSettingsPreferenceProvidesAdapter extends ProvidesBinding<UserSettingsPreference> {
    private final AndroidMobileManagerModule module;

    /**
     * Named after the module method's parameter, it holds the NotificationBus binding, for which
     * getBindings registers no key.
     */
    private Binding<NotificationBus> notificationSender;

    public ProvidesUserSettingsPreferenceProvidesAdapter(AndroidMobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.UserSettingsPreference", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesUserSettingsPreference");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      notificationSender = (Binding<NotificationBus>) linker.requestBinding("com.ge.dig.sws.grid.core.NotificationBus", AndroidMobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(notificationSender);
    }

    @Override public UserSettingsPreference get() {
      // The module also caches its result in a static field. Beyond this singleton binding, later
      // calls return that first instance and ignore the bus passed here.
      return module.providesUserSettingsPreference(notificationSender.get());
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesConfigurationPreference(com.ge.dig.sws.grid.core.Platform)}.
   */
  public static final class ProvidesConfigurationPreferenceProvidesAdapter extends ProvidesBinding<ConfigurationPreferences> {
    private final AndroidMobileManagerModule module;

    /**
     * Platform binding requested from the rest of the graph, since getBindings registers no key
     * for it.
     */
    private Binding<Platform> platform;

    public ProvidesConfigurationPreferenceProvidesAdapter(AndroidMobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ConfigurationPreferences", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesConfigurationPreference");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("com.ge.dig.sws.grid.core.Platform", AndroidMobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
    }

    @Override public ConfigurationPreferences get() {
      // Resolves the Platform first, then the module builds one ConfigurationManager from it; the
      // singleton flag means this runs once per graph.
      return module.providesConfigurationPreference(platform.get());
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesServiceRouter()}.
   */
  public static final class ProvidesServiceRouterProvidesAdapter extends ProvidesBinding<ServiceRouter> {
    private final AndroidMobileManagerModule module;

    public ProvidesServiceRouterProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton matters here because the module method extends its stored graph with a new
      // ServicesModule on every call. Caching keeps one child graph and one router, and setGraph
      // must already have run.
      super("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesServiceRouter");
      this.module = module;
      setLibrary(true);
    }

    @Override public ServiceRouter get() {
      return module.providesServiceRouter();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesReachabilityManager()}.
   */
  public static final class ProvidesReachabilityManagerProvidesAdapter extends ProvidesBinding<ReachabilityManager> {
    private final AndroidMobileManagerModule module;

    public ProvidesReachabilityManagerProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton, so one ReachabilityManager is shared by every consumer in the graph.
      super("com.ge.dig.sws.grid.core.ReachabilityManager", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesReachabilityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ReachabilityManager get() {
      return module.providesReachabilityManager();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesCookieStorage()}.
   */
  public static final class ProvidesCookieStorageProvidesAdapter extends ProvidesBinding<CookieStorage> {
    private final AndroidMobileManagerModule module;

    public ProvidesCookieStorageProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton, so the session-cookie clearing inside providesCookieStorage runs once per graph
      // rather than on each injection.
      super("com.ge.dig.sws.grid.platform.CookieStorage", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesCookieStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override public CookieStorage get() {
      return module.providesCookieStorage();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesOrientationChangeManager()}.
   */
  public static final class ProvidesOrientationChangeManagerProvidesAdapter extends ProvidesBinding<OrientationChangeManager> {
    private final AndroidMobileManagerModule module;

    public ProvidesOrientationChangeManagerProvidesAdapter(AndroidMobileManagerModule module) {
      // Not a singleton here. The module returns OrientationChangeManagerImpl.getInstance(), so
      // repeated requests receive whatever that method hands back.
      super("com.ge.dig.sws.grid.services.OrientationChangeManager", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesOrientationChangeManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public OrientationChangeManager get() {
      return module.providesOrientationChangeManager();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesProximitySensorService()}.
   */
  public static final class ProvidesProximitySensorServiceProvidesAdapter extends ProvidesBinding<ProximityManager> {
    private final AndroidMobileManagerModule module;

    public ProvidesProximitySensorServiceProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton, so one ProximityManagerImpl is built from the module's Android context.
      super("com.ge.dig.sws.grid.services.ProximityManager", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesProximitySensorService");
      this.module = module;
      setLibrary(true);
    }

    @Override public ProximityManager get() {
      return module.providesProximitySensorService();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesConnectionTypeProvider()}.
   */
  public static final class ProvidesConnectionTypeProviderProvidesAdapter extends ProvidesBinding<ConnectionTypeProvider> {
    private final AndroidMobileManagerModule module;

    public ProvidesConnectionTypeProviderProvidesAdapter(AndroidMobileManagerModule module) {
      // Singleton, so the same AndroidConnectivityTypeProvider is injected everywhere, including
      // into providesIxnozoConnectionManager.
      super("com.ge.dig.sws.grid.core.ConnectionTypeProvider", true, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesConnectionTypeProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectionTypeProvider get() {
      return module.providesConnectionTypeProvider();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesAndroidContext()}.
   */
  public static final class ProvidesAndroidContextProvidesAdapter extends ProvidesBinding<Context> {
    private final AndroidMobileManagerModule module;

    public ProvidesAndroidContextProvidesAdapter(AndroidMobileManagerModule module) {
      // Returns the Context given to the module constructor; the ConfigurationFileManager adapter
      // depends on this key.
      super("android.content.Context", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesAndroidContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.providesAndroidContext();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesActivityProvider()}.
   */
  public static final class ProvidesActivityProviderProvidesAdapter extends ProvidesBinding<ActivityProvider> {
    private final AndroidMobileManagerModule module;

    public ProvidesActivityProviderProvidesAdapter(AndroidMobileManagerModule module) {
      // Hands out the lifecycle-callback object the module registered in its constructor, so every
      // request sees the same tracked current activity.
      super("com.ge.dig.sws.grid.core.ActivityProvider", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesActivityProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public ActivityProvider get() {
      return module.providesActivityProvider();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesWindowView()}.
   */
  public static final class ProvidesWindowViewProvidesAdapter extends ProvidesBinding<WindowView> {
    private final AndroidMobileManagerModule module;

    public ProvidesWindowViewProvidesAdapter(AndroidMobileManagerModule module) {
      // Not a singleton, so each request rereads the module's weak reference to the view and may
      // return null once the view is gone.
      super("com.ge.dig.sws.grid.platform.WindowView", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesWindowView");
      this.module = module;
      setLibrary(true);
    }

    @Override public WindowView get() {
      return module.providesWindowView();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesCBContext()}.
   */
  public static final class ProvidesCBContextProvidesAdapter extends ProvidesBinding<PlatformContext> {
    private final AndroidMobileManagerModule module;

    public ProvidesCBContextProvidesAdapter(AndroidMobileManagerModule module) {
      // Like the window view, each request rereads the weak view reference and can yield null.
      super("com.ge.dig.sws.grid.platform.PlatformContext", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesCBContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public PlatformContext get() {
      return module.providesCBContext();
    }
  }

  /**
   * Adapter for
   * {@link AndroidMobileManagerModule#providesConfigCacheFile(android.content.Context)}.
   */
  public static final class ProvidesConfigCacheFileProvidesAdapter extends ProvidesBinding<ConfigurationFileManager> {
    private final AndroidMobileManagerModule module;

    /**
     * Context binding, which resolves to providesAndroidContext registered in getBindings.
     */
    private Binding<Context> context;

    public ProvidesConfigCacheFileProvidesAdapter(AndroidMobileManagerModule module) {
      super("com.ge.dig.sws.grid.util.ConfigurationFileManager", false, "com.ge.dig.sws.grid.core.AndroidMobileManagerModule", "providesConfigCacheFile");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", AndroidMobileManagerModule.class, getClass().getClassLoader());
    }

    /**
     * Only the Context is reported; the linker has to link it before get can read the field.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public ConfigurationFileManager get() {
      // Not a singleton, so every injection gets a new ConfigurationFileManager wrapping the same
      // file in the cache directory.
      return module.providesConfigCacheFile(context.get());
    }
  }
}
