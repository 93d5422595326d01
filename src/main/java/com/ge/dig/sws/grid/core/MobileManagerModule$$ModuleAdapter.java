/*
 * Registers each @Provides method of MobileManagerModule with the Dagger 1 runtime through one
 * ProvidesBinding subclass per method, keyed by the string of the type it supplies. getBindings
 * puts one adapter per key into the BindingsGroup, and every adapter holds the same module
 * instance, so the module's fields are shared state for all providers. For adapters with
 * parameters, the Linker calls attach to resolve each parameter key to a Binding, and
 * getDependencies reports those bindings for graph checks. get() then pulls the parameter values
 * and calls the module method, so get() must not run before attach has filled the binding fields.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.PMAssetsManager;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.util.ConfigurationFileManager;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 finds this class by the module's class name plus the $$ModuleAdapter suffix, so the two
 * names must stay in step.
 */
public final class MobileManagerModule$$ModuleAdapter extends ModuleAdapter<MobileManagerModule> {
  /**
   * Members-injection keys, "members/" plus the full class name, for the types listed in the
   * module's injects attribute; a class missing here cannot be injected as an entry point of a
   * graph built from this module.
   */
  private static final String[] INJECTS = { "members/com.ge.dig.sws.grid.core.MobileManager", "members/com.ge.dig.sws.grid.core.UAACredentialsAuthentication", "members/com.ge.dig.sws.grid.core.UAABrowserAuthentication", "members/com.ge.dig.sws.grid.core.AuthenticationManager", "members/com.ge.dig.sws.grid.core.CachedUserManager", "members/com.ge.dig.sws.grid.core.IxnozoCouchbaseManager", };
  /**
   * No static fields are injected and no other modules are included, so every binding this module
   * adds comes from getBindings below.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public MobileManagerModule$$ModuleAdapter() {
    // The trailing arguments are overrides=false, complete=false and library=true, matching the
    // @Module annotation: these bindings cannot replace others, the module need not satisfy every
    // dependency of its injected types alone, and unused bindings are not reported.
    super(MobileManagerModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Used when a graph is built from the module class rather than an instance; such a module starts
   * with viewInterface, graph and authenticationManager unset, so providers reading them return
   * null or skip that work until the setters run.
   */
  @Override public MobileManagerModule newModule() {
    return new MobileManagerModule();
  }

  /**
   * Each key string must equal the key consumers request: nested types use "$" and generic types
   * spell out their parameters. Every adapter gets the same module object, so a setter called on
   * it later is seen by every provider that reads module fields.
   */
  @Override public void getBindings(BindingsGroup map, MobileManagerModule module) {
    // The first group of keys (bus, authentication, cached user, platform, DB) feeds the types
    // listed in INJECTS and the Platform singleton.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.NotificationBus", new ProvidesNotificationBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.AuthenticationManager", new ProvidesAuthenticationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.CachedUserManager", new ProvidesCachedUserManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.AuthenticationFactory", new ProvidesAuthenticationFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.Platform", new ProvidesPlatformProvidesAdapter(module));
    // Requests for DBManager receive the IxnozoCouchbaseManager default instance through this
    // adapter.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.DBManager", new ProvidersIxnozoCouchbaseManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.URLStreamProtocolHandlerFactory", new ProvidesURLStreamProtocolHandlerFactoryProvidesAdapter(module));
    // Both MobileManager action keys are built fresh from the PlatformContext on each request.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.MobileManager$OnValueChangeAction", new ProvidesOnValueChangeActionProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.MobileManager$OnWipeDeviceDataAction", new ProvidesOnWipeUserDataActionProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.CookieStorage", new ProvidesCookieStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ConnectionFactory", new ProvidesConnectionFactoryProvidesAdapter(module));
    // ServiceRouter has no graph parameters here; the module builds it from its own graph field
    // instead.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", new ProvidesServiceRouterProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.IxnozoConnectionManager", new ProvidesIxnozoConnectionManagerProvidesAdapter(module));
    // ConnectionManager and IxnozoConnectionManager are separate keys but resolve to one object,
    // as the adapter below explains.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ConnectionManager", new ProvidesConnectionManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ConnectionTypeProvider", new ProvidesConnectionTypeProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ReachabilityManager", new ProvidesNetworkReachabilityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.UserSessionManager", new ProvidesUserSessionManagerProvidesAdapter(module));
    // Only this exact key matches; a request for another Set type such as Set<Class<?>> produces a
    // different key string and finds no binding.
    map.contributeProvidesBinding("java.util.Set<java.lang.Class>", new ProvidesCoreServicesProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ConfigurationPreferences", new ProvidesConfigurationPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.WindowView", new ProvidesWindowViewProvidesAdapter(module));
    // PlatformContext comes from providesCBContext, ConfigurationFileManager from
    // providesConfigCacheFile and, below, SecureStorageRequirements from providesDeviceInfo, so
    // key names and method names do not line up when tracing.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.PlatformContext", new ProvidesCBContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.util.ConfigurationFileManager", new ProvidesConfigCacheFileProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.ViewInterface", new ProvidesViewInterfaceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.util.SecureStorageRequirements", new ProvidesDeviceInfoProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.UserSettingsPreference", new ProvidesUserSettingsPreferenceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.SecureStorage", new ProvidesSecureStorageProvidesAdapter(module));
    // I18nHandler and TouchID are plain per-request bindings with no parameters.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.I18nHandler", new ProvidesI18nProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.TouchID", new ProvidesTouchIDProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.IxnozoLocalNotificationManager", new ProvidesLocalNotificationManagerProvidesAdapter(module));
    // PMAssetsManager is a singleton and is also a parameter of the DBManager binding, so both
    // share one asset manager.
    map.contributeProvidesBinding("com.ge.dig.sws.grid.platform.PMAssetsManager", new ProvidesPMAssetsManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.MemoryUsageCheckManager", new ProvidesMemoryUsageCheckManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.MemoryUsageChecker", new ProvidesMemoryUsageCheckerProvidesAdapter(module));
  }

  /**
   * No parameters, so no attach or getDependencies; the false singleton flag means every get()
   * returns a new checker.
   */
  public static final class ProvidesMemoryUsageCheckerProvidesAdapter extends ProvidesBinding<MemoryUsageChecker>
      implements Provider<MemoryUsageChecker> {
    private final MobileManagerModule module;

    public ProvidesMemoryUsageCheckerProvidesAdapter(MobileManagerModule module) {
      // Arguments are the provided key, the singleton flag, the module class name and the method
      // name; the last two only describe the binding, the actual call is written out in get().
      super("com.ge.dig.sws.grid.core.MemoryUsageChecker", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesMemoryUsageChecker");
      this.module = module;
      // Marks the binding as library so the graph's unused-binding check skips it, matching
      // library = true on the module.
      setLibrary(true);
    }

    @Override public MemoryUsageChecker get() {
      return module.providesMemoryUsageChecker();
    }
  }

  /**
   * Singleton with one parameter: the checker is resolved in attach and read on the first get();
   * later requests get the kept manager holding that first checker.
   */
  public static final class ProvidesMemoryUsageCheckManagerProvidesAdapter extends ProvidesBinding<MemoryUsageCheckManager>
      implements Provider<MemoryUsageCheckManager> {
    private final MobileManagerModule module;
    private Binding<MemoryUsageChecker> usageChecker;

    public ProvidesMemoryUsageCheckManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.MemoryUsageCheckManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesMemoryUsageCheckManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // MobileManagerModule.class is passed as the requester for error reporting and this class's
      // loader resolves the key.
      usageChecker = (Binding<MemoryUsageChecker>) linker.requestBinding("com.ge.dig.sws.grid.core.MemoryUsageChecker", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the parameter binding lets graph validation see what this provider needs before
      // get() is ever called.
      getBindings.add(usageChecker);
    }

    @Override public MemoryUsageCheckManager get() {
      // Because the binding is a singleton, the framework calls this only the first time the
      // manager is requested.
      return module.providesMemoryUsageCheckManager(usageChecker.get());
    }
  }

  /**
   * Singleton with no parameters; every consumer, including the DBManager provider, shares the
   * asset manager the module builds.
   */
  public static final class ProvidesPMAssetsManagerProvidesAdapter extends ProvidesBinding<PMAssetsManager>
      implements Provider<PMAssetsManager> {
    private final MobileManagerModule module;

    public ProvidesPMAssetsManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.platform.PMAssetsManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesPMAssetsManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public PMAssetsManager get() {
      return module.providesPMAssetsManager();
    }
  }

  /**
   * Singleton, yet providesPlatform calls the module method directly, so the Platform can hold a
   * different manager from the one this binding hands out.
   */
  public static final class ProvidesLocalNotificationManagerProvidesAdapter extends ProvidesBinding<IxnozoLocalNotificationManager>
      implements Provider<IxnozoLocalNotificationManager> {
    private final MobileManagerModule module;

    public ProvidesLocalNotificationManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.IxnozoLocalNotificationManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesLocalNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public IxnozoLocalNotificationManager get() {
      return module.providesLocalNotificationManager();
    }
  }

  /**
   * Not a singleton: each request builds a new TouchIDManager, though the SecureStorage singleton
   * keeps only the one it got first.
   */
  public static final class ProvidesTouchIDProvidesAdapter extends ProvidesBinding<TouchID>
      implements Provider<TouchID> {
    private final MobileManagerModule module;

    public ProvidesTouchIDProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.TouchID", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesTouchID");
      this.module = module;
      setLibrary(true);
    }

    @Override public TouchID get() {
      return module.providesTouchID();
    }
  }

  /**
   * A new I18nManager per request, each built from the same configuration bundle name.
   */
  public static final class ProvidesI18nProvidesAdapter extends ProvidesBinding<I18nHandler>
      implements Provider<I18nHandler> {
    private final MobileManagerModule module;

    public ProvidesI18nProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.I18nHandler", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesI18n");
      this.module = module;
      setLibrary(true);
    }

    @Override public I18nHandler get() {
      return module.providesI18n();
    }
  }

  /**
   * Singleton with two parameters, resolved in attach and read in get() in the order the module
   * method declares them.
   */
  public static final class ProvidesSecureStorageProvidesAdapter extends ProvidesBinding<SecureStorage>
      implements Provider<SecureStorage> {
    private final MobileManagerModule module;
    private Binding<SecureStorageRequirements> secureStorageRequirements;
    private Binding<TouchID> touchID;

    public ProvidesSecureStorageProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.SecureStorage", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesSecureStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Both keys are provided by this same module, so linking them never depends on another
      // module.
      secureStorageRequirements = (Binding<SecureStorageRequirements>) linker.requestBinding("com.ge.dig.sws.grid.util.SecureStorageRequirements", MobileManagerModule.class, getClass().getClassLoader());
      touchID = (Binding<TouchID>) linker.requestBinding("com.ge.dig.sws.grid.core.TouchID", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(secureStorageRequirements);
      getBindings.add(touchID);
    }

    @Override public SecureStorage get() {
      // Arguments evaluate left to right, so the requirements, which read PlatformContext and a
      // configuration file, are built before the TouchIDManager.
      return module.providesSecureStorage(secureStorageRequirements.get(), touchID.get());
    }
  }

  /**
   * Not a singleton, so each get() builds a new UserSettingsPreferenceManager; the DBManager and
   * ConfigurationPreferences bindings each request one.
   */
  public static final class ProvidesUserSettingsPreferenceProvidesAdapter extends ProvidesBinding<UserSettingsPreference>
      implements Provider<UserSettingsPreference> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesUserSettingsPreferenceProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.UserSettingsPreference", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesUserSettingsPreference");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // PlatformContext is not a singleton, so each get() below asks the module again and sees the
      // context of its current viewInterface.
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.dig.sws.grid.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public UserSettingsPreference get() {
      // A null context, while no viewInterface is set, is passed straight to the module method
      // without a check here.
      return module.providesUserSettingsPreference(context.get());
    }
  }

  /**
   * Supplies SecureStorageRequirements under the method name providesDeviceInfo; the SecureStorage
   * binding is its consumer in this module.
   */
  public static final class ProvidesDeviceInfoProvidesAdapter extends ProvidesBinding<SecureStorageRequirements>
      implements Provider<SecureStorageRequirements> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesDeviceInfoProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.util.SecureStorageRequirements", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesDeviceInfo");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.dig.sws.grid.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public SecureStorageRequirements get() {
      // Because SecureStorage is a singleton, the requirements it keeps are the ones built on its
      // first creation.
      return module.providesDeviceInfo(context.get());
    }
  }

  /**
   * Returns the module's viewInterface field as it is at call time: null before setViewInterface,
   * then the last non-null value set.
   */
  public static final class ProvidesViewInterfaceProvidesAdapter extends ProvidesBinding<ViewInterface>
      implements Provider<ViewInterface> {
    private final MobileManagerModule module;

    public ProvidesViewInterfaceProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ViewInterface", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesViewInterface");
      this.module = module;
      setLibrary(true);
    }

    @Override public ViewInterface get() {
      return module.providesViewInterface();
    }
  }

  /**
   * Each get() wraps the module's fixed temp-directory cacheFile in a new
   * ConfigurationFileManager, so all instances point at one file.
   */
  public static final class ProvidesConfigCacheFileProvidesAdapter extends ProvidesBinding<ConfigurationFileManager>
      implements Provider<ConfigurationFileManager> {
    private final MobileManagerModule module;

    public ProvidesConfigCacheFileProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.util.ConfigurationFileManager", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesConfigCacheFile");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConfigurationFileManager get() {
      return module.providesConfigCacheFile();
    }
  }

  /**
   * Not a singleton, so the context follows the module's current viewInterface; bindings built
   * once, such as Platform, keep whatever this returned at that moment.
   */
  public static final class ProvidesCBContextProvidesAdapter extends ProvidesBinding<PlatformContext>
      implements Provider<PlatformContext> {
    private final MobileManagerModule module;

    public ProvidesCBContextProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.platform.PlatformContext", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesCBContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public PlatformContext get() {
      return module.providesCBContext();
    }
  }

  /**
   * Same pattern as PlatformContext: read from viewInterface on each request and null while none
   * is set.
   */
  public static final class ProvidesWindowViewProvidesAdapter extends ProvidesBinding<WindowView>
      implements Provider<WindowView> {
    private final MobileManagerModule module;

    public ProvidesWindowViewProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.platform.WindowView", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesWindowView");
      this.module = module;
      setLibrary(true);
    }

    @Override public WindowView get() {
      return module.providesWindowView();
    }
  }

  /**
   * Each get() merges defaults and user settings again into the one shared preferences object,
   * then returns that same object.
   */
  public static final class ProvidesConfigurationPreferencesProvidesAdapter extends ProvidesBinding<ConfigurationPreferences>
      implements Provider<ConfigurationPreferences> {
    private final MobileManagerModule module;
    private Binding<UserSettingsPreference> userSettingsPreference;

    public ProvidesConfigurationPreferencesProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ConfigurationPreferences", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesConfigurationPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Because UserSettingsPreference is not a singleton, each resolution here also builds a new
      // preference manager.
      userSettingsPreference = (Binding<UserSettingsPreference>) linker.requestBinding("com.ge.dig.sws.grid.core.UserSettingsPreference", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(userSettingsPreference);
    }

    @Override public ConfigurationPreferences get() {
      return module.providesConfigurationPreferences(userSettingsPreference.get());
    }
  }

  /**
   * The raw Set<Class> type appears in both the key string and the generic argument, and each
   * request gets a new mutable set.
   */
  public static final class ProvidesCoreServicesProvidesAdapter extends ProvidesBinding<Set<Class>>
      implements Provider<Set<Class>> {
    private final MobileManagerModule module;

    public ProvidesCoreServicesProvidesAdapter(MobileManagerModule module) {
      super("java.util.Set<java.lang.Class>", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesCoreServices");
      this.module = module;
      setLibrary(true);
    }

    @Override public Set<Class> get() {
      return module.providesCoreServices();
    }
  }

  /**
   * Singleton over UserSessionManager.sharedInstance(), so the graph and direct callers of
   * sharedInstance use the same object.
   */
  public static final class ProvidesUserSessionManagerProvidesAdapter extends ProvidesBinding<UserSessionManager>
      implements Provider<UserSessionManager> {
    private final MobileManagerModule module;

    public ProvidesUserSessionManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.UserSessionManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesUserSessionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public UserSessionManager get() {
      return module.providesUserSessionManager();
    }
  }

  /**
   * Singleton; the module also keeps the instance in a field, so a direct second call of the
   * module method returns the same object.
   */
  public static final class ProvidesNetworkReachabilityManagerProvidesAdapter extends ProvidesBinding<ReachabilityManager>
      implements Provider<ReachabilityManager> {
    private final MobileManagerModule module;

    public ProvidesNetworkReachabilityManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ReachabilityManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesNetworkReachabilityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ReachabilityManager get() {
      return module.providesNetworkReachabilityManager();
    }
  }

  /**
   * Depends on ReachabilityManager and yields it cast to ConnectionTypeProvider, or null when it
   * does not implement that interface; IxnozoConnectionManager receives that value.
   */
  public static final class ProvidesConnectionTypeProviderProvidesAdapter extends ProvidesBinding<ConnectionTypeProvider>
      implements Provider<ConnectionTypeProvider> {
    private final MobileManagerModule module;
    private Binding<ReachabilityManager> reachabilityManager;

    public ProvidesConnectionTypeProviderProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ConnectionTypeProvider", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesConnectionTypeProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      reachabilityManager = (Binding<ReachabilityManager>) linker.requestBinding("com.ge.dig.sws.grid.core.ReachabilityManager", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(reachabilityManager);
    }

    @Override public ConnectionTypeProvider get() {
      // Runs once; the reachability manager is created first if nothing else has requested it yet.
      return module.providesConnectionTypeProvider(reachabilityManager.get());
    }
  }

  /**
   * Not a singleton, but it passes through the singleton IxnozoConnectionManager, so injections of
   * either type share one object.
   */
  public static final class ProvidesConnectionManagerProvidesAdapter extends ProvidesBinding<ConnectionManager>
      implements Provider<ConnectionManager> {
    /**
     * Filled by attach; the only dependency this pass-through binding needs.
     */
    private final MobileManagerModule module;
    private Binding<IxnozoConnectionManager> ixnozoConnectionManager;

    public ProvidesConnectionManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ConnectionManager", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesConnectionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      ixnozoConnectionManager = (Binding<IxnozoConnectionManager>) linker.requestBinding("com.ge.dig.sws.grid.core.IxnozoConnectionManager", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(ixnozoConnectionManager);
    }

    @Override public ConnectionManager get() {
      return module.providesConnectionManager(ixnozoConnectionManager.get());
    }
  }

  /**
   * Singleton with two inputs; the module keeps the manager in a field and sets its
   * authenticationManager only on creation, while the module's setAuthenticationManager updates it
   * afterwards.
   */
  public static final class ProvidesIxnozoConnectionManagerProvidesAdapter extends ProvidesBinding<IxnozoConnectionManager>
      implements Provider<IxnozoConnectionManager> {
    private final MobileManagerModule module;
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<ConnectionTypeProvider> connectionTypeProvider;

    public ProvidesIxnozoConnectionManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.IxnozoConnectionManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesIxnozoConnectionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.dig.sws.grid.core.AuthenticationManager", MobileManagerModule.class, getClass().getClassLoader());
      // Resolving ConnectionTypeProvider in turn links ReachabilityManager, so this binding pulls
      // in a chain of three.
      connectionTypeProvider = (Binding<ConnectionTypeProvider>) linker.requestBinding("com.ge.dig.sws.grid.core.ConnectionTypeProvider", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(authenticationManager);
      getBindings.add(connectionTypeProvider);
    }

    @Override public IxnozoConnectionManager get() {
      // AuthenticationManager returns the module field, so the first argument is null unless
      // setAuthenticationManager ran before this first request.
      return module.providesIxnozoConnectionManager(authenticationManager.get(), connectionTypeProvider.get());
    }
  }

  /**
   * Singleton with no parameters; the module builds it from its graph field, which must be set
   * before the first request because the result is then kept.
   */
  public static final class ProvidesServiceRouterProvidesAdapter extends ProvidesBinding<ServiceRouter>
      implements Provider<ServiceRouter> {
    private final MobileManagerModule module;

    public ProvidesServiceRouterProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesServiceRouter");
      this.module = module;
      setLibrary(true);
    }

    @Override public ServiceRouter get() {
      return module.providesServiceRouter();
    }
  }

  /**
   * Not a singleton: each request gets a new ConnectionFactory.
   */
  public static final class ProvidesConnectionFactoryProvidesAdapter extends ProvidesBinding<ConnectionFactory>
      implements Provider<ConnectionFactory> {
    private final MobileManagerModule module;

    public ProvidesConnectionFactoryProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.ConnectionFactory", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesConnectionFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectionFactory get() {
      return module.providesConnectionFactory();
    }
  }

  /**
   * Singleton; the Platform binding installs it only when PlatformImpl has no cookie storage yet.
   */
  public static final class ProvidesCookieStorageProvidesAdapter extends ProvidesBinding<CookieStorage>
      implements Provider<CookieStorage> {
    private final MobileManagerModule module;

    public ProvidesCookieStorageProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.platform.CookieStorage", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesCookieStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override public CookieStorage get() {
      return module.providesCookieStorage();
    }
  }

  /**
   * The key says OnWipeDeviceDataAction while this class and the module method say UserData; each
   * request builds a new action from the context's files directory.
   */
  public static final class ProvidesOnWipeUserDataActionProvidesAdapter extends ProvidesBinding<MobileManager.OnWipeDeviceDataAction>
      implements Provider<MobileManager.OnWipeDeviceDataAction> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesOnWipeUserDataActionProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.MobileManager$OnWipeDeviceDataAction", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesOnWipeUserDataAction");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.dig.sws.grid.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public MobileManager.OnWipeDeviceDataAction get() {
      // A null context makes the module's context.getFilesDir() call throw, so a viewInterface
      // must be set before this is requested.
      return module.providesOnWipeUserDataAction(context.get());
    }
  }

  /**
   * Same shape as the wipe action: one PlatformContext parameter and a new action per request.
   */
  public static final class ProvidesOnValueChangeActionProvidesAdapter extends ProvidesBinding<MobileManager.OnValueChangeAction>
      implements Provider<MobileManager.OnValueChangeAction> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesOnValueChangeActionProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.MobileManager$OnValueChangeAction", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesOnValueChangeAction");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.dig.sws.grid.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public MobileManager.OnValueChangeAction get() {
      // Builds a ServerEndpointChangedAction rooted in the context's files directory on each call.
      return module.providesOnValueChangeAction(context.get());
    }
  }

  /**
   * Singleton depending on ServiceRouter; the router is created first if nothing has requested it.
   */
  public static final class ProvidesURLStreamProtocolHandlerFactoryProvidesAdapter extends ProvidesBinding<URLStreamProtocolHandlerFactory>
      implements Provider<URLStreamProtocolHandlerFactory> {
    private final MobileManagerModule module;
    private Binding<ServiceRouter> serviceRouter;

    public ProvidesURLStreamProtocolHandlerFactoryProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.URLStreamProtocolHandlerFactory", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesURLStreamProtocolHandlerFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      serviceRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(serviceRouter);
    }

    @Override public URLStreamProtocolHandlerFactory get() {
      // The router passed here is captured by the http and https stream handlers the module
      // registers.
      return module.providesURLStreamProtocolHandlerFactory(serviceRouter.get());
    }
  }

  /**
   * The method name string has to match providersIxnozoCouchbaseManager exactly as spelled in the
   * module.
   */
  public static final class ProvidersIxnozoCouchbaseManagerProvidesAdapter extends ProvidesBinding<DBManager>
      implements Provider<DBManager> {
    /**
     * Three parameters, all resolved in attach.
     */
    private final MobileManagerModule module;
    private Binding<PMAssetsManager> assetsManager;
    private Binding<UserSettingsPreference> preference;
    private Binding<SecureStorage> secureStorage;

    public ProvidersIxnozoCouchbaseManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.DBManager", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providersIxnozoCouchbaseManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      assetsManager = (Binding<PMAssetsManager>) linker.requestBinding("com.ge.dig.sws.grid.platform.PMAssetsManager", MobileManagerModule.class, getClass().getClassLoader());
      preference = (Binding<UserSettingsPreference>) linker.requestBinding("com.ge.dig.sws.grid.core.UserSettingsPreference", MobileManagerModule.class, getClass().getClassLoader());
      // SecureStorage pulls in SecureStorageRequirements and TouchID, and through them
      // PlatformContext, so this binding links a chain of several keys.
      secureStorage = (Binding<SecureStorage>) linker.requestBinding("com.ge.dig.sws.grid.core.SecureStorage", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(assetsManager);
      getBindings.add(preference);
      getBindings.add(secureStorage);
    }

    @Override public DBManager get() {
      // Singleton: the module writes static fields of IxnozoCouchbaseManagerHybridUIHelper here,
      // so through this binding only the first call's assets manager and preferences are applied.
      return module.providersIxnozoCouchbaseManager(assetsManager.get(), preference.get(), secureStorage.get());
    }
  }

  /**
   * Widest binding, with seven parameters; linking it links most of the module, e.g. DBManager
   * leads to SecureStorage, then SecureStorageRequirements, then PlatformContext.
   */
  public static final class ProvidesPlatformProvidesAdapter extends ProvidesBinding<Platform>
      implements Provider<Platform> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;
    private Binding<WindowView> windowView;
    private Binding<IxnozoConnectionManager> connectionManager;
    private Binding<DBManager> ixnozoCouchbaseManager;
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<CookieStorage> cookieStorage;
    private Binding<URLStreamProtocolHandlerFactory> urlStreamProtocolHandlerFactory;

    public ProvidesPlatformProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.Platform", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesPlatform");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Requests follow providesPlatform's parameter order, which keeps the fields easy to match
      // with the get() call below.
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.dig.sws.grid.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
      windowView = (Binding<WindowView>) linker.requestBinding("com.ge.dig.sws.grid.platform.WindowView", MobileManagerModule.class, getClass().getClassLoader());
      connectionManager = (Binding<IxnozoConnectionManager>) linker.requestBinding("com.ge.dig.sws.grid.core.IxnozoConnectionManager", MobileManagerModule.class, getClass().getClassLoader());
      ixnozoCouchbaseManager = (Binding<DBManager>) linker.requestBinding("com.ge.dig.sws.grid.core.DBManager", MobileManagerModule.class, getClass().getClassLoader());
      authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.dig.sws.grid.core.AuthenticationManager", MobileManagerModule.class, getClass().getClassLoader());
      cookieStorage = (Binding<CookieStorage>) linker.requestBinding("com.ge.dig.sws.grid.platform.CookieStorage", MobileManagerModule.class, getClass().getClassLoader());
      urlStreamProtocolHandlerFactory = (Binding<URLStreamProtocolHandlerFactory>) linker.requestBinding("com.ge.dig.sws.grid.core.URLStreamProtocolHandlerFactory", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All seven reported so graph validation covers the whole dependency set of the Platform.
      getBindings.add(context);
      getBindings.add(windowView);
      getBindings.add(connectionManager);
      getBindings.add(ixnozoCouchbaseManager);
      getBindings.add(authenticationManager);
      getBindings.add(cookieStorage);
      getBindings.add(urlStreamProtocolHandlerFactory);
    }

    @Override public Platform get() {
      // Arguments are built left to right; any singleton among them (IxnozoConnectionManager,
      // DBManager, CookieStorage, URLStreamProtocolHandlerFactory) is created here if nothing
      // requested it earlier.
      return module.providesPlatform(context.get(), windowView.get(), connectionManager.get(), ixnozoCouchbaseManager.get(), authenticationManager.get(), cookieStorage.get(), urlStreamProtocolHandlerFactory.get());
    }
  }

  /**
   * Not a singleton: each request gets a new AuthenticationFactory.
   */
  public static final class ProvidesAuthenticationFactoryProvidesAdapter extends ProvidesBinding<AuthenticationFactory>
      implements Provider<AuthenticationFactory> {
    private final MobileManagerModule module;

    public ProvidesAuthenticationFactoryProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.AuthenticationFactory", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesAuthenticationFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override public AuthenticationFactory get() {
      return module.providesAuthenticationFactory();
    }
  }

  /**
   * Not a singleton: each request gets a new CachedUserManager rooted at PlatformImpl's files
   * directory.
   */
  public static final class ProvidesCachedUserManagerProvidesAdapter extends ProvidesBinding<CachedUserManager>
      implements Provider<CachedUserManager> {
    private final MobileManagerModule module;

    public ProvidesCachedUserManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.CachedUserManager", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesCachedUserManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public CachedUserManager get() {
      return module.providesCachedUserManager();
    }
  }

  /**
   * Not a singleton, but the module returns its stored field, so requests see whatever
   * setAuthenticationManager last set, or null.
   */
  public static final class ProvidesAuthenticationManagerProvidesAdapter extends ProvidesBinding<AuthenticationManager>
      implements Provider<AuthenticationManager> {
    private final MobileManagerModule module;

    public ProvidesAuthenticationManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.AuthenticationManager", false, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesAuthenticationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public AuthenticationManager get() {
      return module.providesAuthenticationManager();
    }
  }

  /**
   * Singleton over NotificationBus.defaultInstance(), so the graph and direct callers of
   * defaultInstance share one bus.
   */
  public static final class ProvidesNotificationBusProvidesAdapter extends ProvidesBinding<NotificationBus>
      implements Provider<NotificationBus> {
    private final MobileManagerModule module;

    public ProvidesNotificationBusProvidesAdapter(MobileManagerModule module) {
      super("com.ge.dig.sws.grid.core.NotificationBus", true, "com.ge.dig.sws.grid.core.MobileManagerModule", "providesNotificationBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public NotificationBus get() {
      return module.providesNotificationBus();
    }
  }
}
