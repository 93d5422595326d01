/*
 * Dagger binding that builds OrientationDetectionService instances: attach resolves the
 * OrientationChangeManager binding and the BaseService members binding, getDependencies reports
 * both as member dependencies, get constructs a service, and injectMembers fills its manager field
 * before letting the supertype binding inject inherited members. attach must run before get or
 * injectMembers, which dereference the resolved bindings.
 */
package com.ge.dig.sws.grid.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger generated injection adapter for OrientationDetectionService.
 *
 */
public final class OrientationDetectionService$$InjectAdapter extends Binding<OrientationDetectionService> implements Provider<OrientationDetectionService>, MembersInjector<OrientationDetectionService> {
  private Binding<OrientationChangeManager> manager;
  private Binding<BaseService> supertype;

  public OrientationDetectionService$$InjectAdapter() {
    // Registers both a provide key and a members key; the false flag makes the binding
    // non-singleton, so each get builds a new service.
    super("com.ge.dig.sws.grid.services.OrientationDetectionService", "members/com.ge.dig.sws.grid.services.OrientationDetectionService", false, OrientationDetectionService.class);
  }

  @Override
  public void attach(Linker linker) {
    manager = (Binding<OrientationChangeManager>) linker.requestBinding("com.ge.dig.sws.grid.services.OrientationChangeManager", OrientationDetectionService.class, getClass().getClassLoader());
    supertype = (Binding<BaseService>) linker.requestBinding("members/com.ge.dig.sws.grid.services.BaseService", OrientationDetectionService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(manager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public OrientationDetectionService get() {
    OrientationDetectionService result = new OrientationDetectionService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OrientationDetectionService object) {
    // The manager field is package-private, so this adapter in the same package can assign it
    // directly.
    object.manager = manager.get();
    supertype.injectMembers(object);
  }

}
