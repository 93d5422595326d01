/*
 * Lets Dagger build UserAuthService. attach resolves the AuthenticationManager binding from the
 * linker, and get creates the service with its no-argument constructor and then fills the field
 * through injectMembers. The manager is listed only as a members-injection dependency because the
 * constructor takes nothing.
 */
package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserAuthService$$InjectAdapter extends Binding<UserAuthService> implements Provider<UserAuthService>, MembersInjector<UserAuthService> {
  private Binding<AuthenticationManager> authenticationManager;

  public UserAuthService$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.UserAuthService", "members/com.ge.dig.sws.grid.core.UserAuthService", false, UserAuthService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.dig.sws.grid.core.AuthenticationManager", UserAuthService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(authenticationManager);
  }

  @Override
  public UserAuthService get() {
    UserAuthService result = new UserAuthService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserAuthService object) {
    // attach must have run first, or the binding field is still null here.
    object.authenticationManager = authenticationManager.get();
  }

}
