/*
 * Dagger binding that creates ConnectivityService objects and fills their injected
 * connection-manager field. The linker must call attach first, because get and injectMembers read
 * the binding that attach resolves. getDependencies reports that binding as a members-injection
 * dependency only, since the service has a no-argument constructor. get builds the object and then
 * injects it.
 */
package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConnectivityService$$InjectAdapter extends Binding<ConnectivityService> implements Provider<ConnectivityService>, MembersInjector<ConnectivityService> {
  private Binding<IxnozoConnectionManager> ixnozoConnectionManager;

  /**
   * The false flag marks the binding as not a singleton, so each get creates a new service.
   */
  public ConnectivityService$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.ConnectivityService", "members/com.ge.dig.sws.grid.core.ConnectivityService", false, ConnectivityService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The binding is looked up by the fully qualified class name as a string, so renaming or
    // moving IxnozoConnectionManager must be mirrored here.
    ixnozoConnectionManager = (Binding<IxnozoConnectionManager>) linker.requestBinding("com.ge.dig.sws.grid.core.IxnozoConnectionManager", ConnectivityService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(ixnozoConnectionManager);
  }

  @Override
  public ConnectivityService get() {
    ConnectivityService result = new ConnectivityService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConnectivityService object) {
    // The manager comes from its own binding's get, so whether services share one manager depends
    // on that binding's scope.
    object.ixnozoConnectionManager = ixnozoConnectionManager.get();
  }

}
