/*
 * Supplies Dagger with a BootService that has its six dependencies filled in. The Linker must call
 * attach first, which looks up one binding per dependency by its key. After that, get() builds a
 * new BootService and injectMembers copies the current value of each binding into the matching
 * field.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link BootService}.
 */
public final class BootService$$InjectAdapter extends Binding<BootService>
    implements Provider<BootService>, MembersInjector<BootService> {
  /**
   * Each field stays null until attach runs, so calling get() or injectMembers earlier fails.
   */
  private Binding<Platform> platform;
  private Binding<ServiceRouter> requestRouter;
  private Binding<DBServiceHelper> dbServiceHelper;
  private Binding<Set<Class>> coreServicesList;
  private Binding<AuthenticationManager> authenticationManager;
  private Binding<I18nHandler> i18nHandler;

  public BootService$$InjectAdapter() {
    // The first key is used to provide the service, the "members/" key to inject an existing
    // instance, and false means the binding is not a singleton.
    super("com.ge.dig.sws.grid.core.BootService", "members/com.ge.dig.sws.grid.core.BootService", false, BootService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key string must match the key the module binds, or linking fails for that dependency.
    platform = (Binding<Platform>) linker.requestBinding("com.ge.dig.sws.grid.core.Platform", BootService.class, getClass().getClassLoader());
    requestRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", BootService.class, getClass().getClassLoader());
    dbServiceHelper = (Binding<DBServiceHelper>) linker.requestBinding("com.ge.dig.sws.grid.core.DBServiceHelper", BootService.class, getClass().getClassLoader());
    // The key is the generic type written out in full, so the provided set must be declared as
    // Set<Class>.
    coreServicesList = (Binding<Set<Class>>) linker.requestBinding("java.util.Set<java.lang.Class>", BootService.class, getClass().getClassLoader());
    authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.dig.sws.grid.core.AuthenticationManager", BootService.class, getClass().getClassLoader());
    i18nHandler = (Binding<I18nHandler>) linker.requestBinding("com.ge.dig.sws.grid.core.I18nHandler", BootService.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings this one depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencies) {
    // Lists all six bindings so the linker can check the whole graph before any BootService is
    // built.
    dependencies.add(platform);
    dependencies.add(requestRouter);
    dependencies.add(dbServiceHelper);
    dependencies.add(coreServicesList);
    dependencies.add(authenticationManager);
    dependencies.add(i18nHandler);
  }

  /**
   * Returns the fully injected boot service
   */
  @Override
  public BootService get() {
    // Each call builds a fresh instance with the no-arg constructor and then fills its fields.
    BootService result = new BootService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields.
   */
  @Override
  public void injectMembers(BootService object) {
    // The fields are written directly, so this adapter has to stay in BootService's package.
    object.platform = platform.get();
    object.requestRouter = requestRouter.get();
    object.dbServiceHelper = dbServiceHelper.get();
    object.coreServicesList = coreServicesList.get();
    object.authenticationManager = authenticationManager.get();
    object.i18nHandler = i18nHandler.get();
  }
}
