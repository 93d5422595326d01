/*
 * Registers ServicesModule with Dagger's object graph at runtime. It names the classes whose
 * members the graph may inject, creates the module, and contributes one binding per provides
 * method. Each binding holds the module instance and forwards get() to the matching method, so
 * every value comes from the module itself. Only the DBServiceHelper binding has a dependency: it
 * looks up the ServiceRouter binding in attach and uses it when get() is called.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class ServicesModule$$ModuleAdapter extends ModuleAdapter<ServicesModule> {
  /**
   * The members/ prefix marks classes whose fields the graph may inject. The list mirrors the
   * injects entry on the ServicesModule annotation.
   */
  private static final String[] INJECTS = { "members/com.ge.dig.sws.grid.core.DaggerServiceProvider", "members/com.ge.dig.sws.grid.core.OpenURLService", "members/com.ge.dig.sws.grid.core.BootService", "members/com.ge.dig.sws.grid.core.DBServiceHelperImpl", "members/com.ge.dig.sws.grid.core.UserSettingsService", "members/com.ge.dig.sws.grid.core.SecureStorageService", "members/com.ge.dig.sws.grid.core.TouchIDService", "members/com.ge.dig.sws.grid.services.ProximitySensorService", "members/com.ge.dig.sws.grid.services.OrientationDetectionService", "members/com.ge.dig.sws.grid.core.UserAuthService" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public ServicesModule$$ModuleAdapter() {
    // After the class lists come overrides false, complete false and library true, matching the
    // annotation. Incomplete means dependencies such as ServiceRouter may be bound by other
    // modules in the graph.
    super(ServicesModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public ServicesModule newModule() {
    return new ServicesModule();
  }

  @Override public void getBindings(BindingsGroup map, ServicesModule module) {
    // Keys are fully qualified type names, and dependants are matched to these bindings by the
    // same strings.
    map.contributeProvidesBinding("dagger.Module", new GetDaggerModuleProvidesAdapter(module));
    map.contributeProvidesBinding("dagger.ObjectGraph", new GetGraphProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.dig.sws.grid.core.DBServiceHelper", new ProvidesDBServicesHelperProvidesAdapter(module));
  }

  /**
   * A {@code <ServicesModule> public com.ge.dig.sws.grid.core.DBServiceHelper providesDBServicesHelper(com.ge.dig.sws.grid.serviceFoundation.ServiceRouter)} provides adapter for the binder.
   */
  public static final class ProvidesDBServicesHelperProvidesAdapter extends ProvidesBinding<DBServiceHelper> implements Provider<DBServiceHelper> {
    private final ServicesModule module;

    private Binding<ServiceRouter> serviceRouter;

    public ProvidesDBServicesHelperProvidesAdapter(ServicesModule module) {

      // The false flag marks the binding as not a singleton, so each get() calls the module method
      // again and builds a new helper.
      super("com.ge.dig.sws.grid.core.DBServiceHelper", false, "com.ge.dig.sws.grid.core.ServicesModule", "providesDBServicesHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Must run before get(), which dereferences serviceRouter. The linker resolves the key from
      // whatever module in the graph binds it.
      serviceRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", ServicesModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the router as a dependency lets the graph link and validate it together with
      // this binding.
      getBindings.add(serviceRouter);
    }

    @Override public DBServiceHelper get() {
      return module.providesDBServicesHelper(serviceRouter.get());
    }

    
  }

  /**
   * A {@code <ServicesModule> public dagger.ObjectGraph getGraph()} provides adapter for the binder.
   */
  public static final class GetGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ServicesModule module;

    public GetGraphProvidesAdapter(ServicesModule module) {

      super("dagger.ObjectGraph", false, "com.ge.dig.sws.grid.core.ServicesModule", "getGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      // Returns whatever setObjectGraph last stored, or null before that call.
      return module.getGraph();
    }

    
  }

  /**
   * A {@code <ServicesModule> public dagger.Module getDaggerModule()} provides adapter for the binder.
   */
  public static final class GetDaggerModuleProvidesAdapter extends ProvidesBinding<Module> implements Provider<Module> {
    private final ServicesModule module;

    public GetDaggerModuleProvidesAdapter(ServicesModule module) {

      super("dagger.Module", false, "com.ge.dig.sws.grid.core.ServicesModule", "getDaggerModule");
      this.module = module;
      setLibrary(true);
    }

    @Override public Module get() {
      return module.getDaggerModule();
    }

    
  }
}
