/*
 * Dagger binding for ProximitySensorService: attach looks up the ProximityManager binding and the
 * BaseService members binding, and getDependencies reports both as member dependencies. get
 * creates a service, and injectMembers sets mManager before delegating to the supertype binding.
 * Calling get or injectMembers before attach would dereference null bindings.
 */
package com.ge.dig.sws.grid.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger generated injection adapter for ProximitySensorService.
 *
 */
public final class ProximitySensorService$$InjectAdapter extends Binding<ProximitySensorService> implements Provider<ProximitySensorService>, MembersInjector<ProximitySensorService> {
  private Binding<ProximityManager> mManager;
  private Binding<BaseService> supertype;

  public ProximitySensorService$$InjectAdapter() {
    // The false argument makes the binding non-singleton, so each get returns a fresh service.
    super("com.ge.dig.sws.grid.services.ProximitySensorService", "members/com.ge.dig.sws.grid.services.ProximitySensorService", false, ProximitySensorService.class);
  }

  @Override
  public void attach(Linker linker) {
    mManager = (Binding<ProximityManager>) linker.requestBinding("com.ge.dig.sws.grid.services.ProximityManager", ProximitySensorService.class, getClass().getClassLoader());
    supertype = (Binding<BaseService>) linker.requestBinding("members/com.ge.dig.sws.grid.services.BaseService", ProximitySensorService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ProximitySensorService get() {
    ProximitySensorService result = new ProximitySensorService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProximitySensorService object) {
    // mManager is package-private, so this adapter in the same package can assign it directly.
    object.mManager = mManager.get();
    supertype.injectMembers(object);
  }

}
