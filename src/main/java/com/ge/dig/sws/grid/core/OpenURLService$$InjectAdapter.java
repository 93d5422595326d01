package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates OpenURLService instances and injects
 * their Platform field.
 */
public final class OpenURLService$$InjectAdapter extends Binding<OpenURLService> implements Provider<OpenURLService>, MembersInjector<OpenURLService> {
  private Binding<Platform> platform;

  public OpenURLService$$InjectAdapter() {
    // Provide key, then members key. False means each get() builds a new instance rather than a
    // singleton.
    super("com.ge.dig.sws.grid.core.OpenURLService", "members/com.ge.dig.sws.grid.core.OpenURLService", false, OpenURLService.class);
  }

  /**
   * Requests the Platform binding from the linker.
   * 
   * @param linker
   *          The linker used to obtain required bindings to dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
  // The key must equal Platform's fully qualified name. This adapter's class loader is used to
  // resolve it.
  this.platform = (Binding<Platform>) linker.requestBinding("com.ge.dig.sws.grid.core.Platform", OpenURLService.class, getClass().getClassLoader());

  }
  

  /**
   * Adds the Platform binding to the set of member injection dependencies.
   * 
   * @param getBindings
   *          The set of dependencies to satisfy.
   * @param injectMembersBindings
   *          The set of other objects this implementation intends to
   *          inject by calling injectMembers
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
  // Platform is listed only as a members-injection dependency because the service is built with
  // its no-argument constructor.
  injectMembersBindings.add(this.platform);

  }

  /**
   * Sets the platform field of the given service from its binding.
   * @param m
   *          The object whose members should be injected.             
   *           
   */
  @Override
  public void injectMembers(OpenURLService m) {
  // Valid only after attach has linked the platform binding; before that the field is null.
  m.platform = this.platform.get();

  }

  /**
   * Creates a new OpenURLService and injects its members.
   */
  @Override
  public OpenURLService get() {
    OpenURLService result = new OpenURLService();
    injectMembers(result);
    return result;

  }

}
