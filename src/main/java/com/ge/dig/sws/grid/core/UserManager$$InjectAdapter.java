/*
 * Lets Dagger construct UserManager through its injected two-argument constructor. attach looks up
 * the ConnectionFactory and UserSessionManager bindings, getDependencies lists both as
 * construction dependencies, and get passes their current values to the constructor, so attach
 * must run before get.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserManager$$InjectAdapter extends Binding<UserManager> implements Provider<UserManager> {
  private Binding<ConnectionFactory> connectionFactory;
  private Binding<UserSessionManager> userSessionManager;

  public UserManager$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.UserManager", "members/com.ge.dig.sws.grid.core.UserManager", false, UserManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    connectionFactory = (Binding<ConnectionFactory>) linker.requestBinding("com.ge.dig.sws.grid.core.ConnectionFactory", UserManager.class, getClass().getClassLoader());
    userSessionManager = (Binding<UserSessionManager>) linker.requestBinding("com.ge.dig.sws.grid.core.UserSessionManager", UserManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(connectionFactory);
    getBindings.add(userSessionManager);
  }

  @Override
  public UserManager get() {
    // Each get builds a new UserManager. Whether the two dependencies are shared depends on their
    // own bindings.
    return new UserManager(connectionFactory.get(), userSessionManager.get());
  }

}
