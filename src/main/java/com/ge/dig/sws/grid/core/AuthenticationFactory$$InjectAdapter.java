/*
 * Dagger binding for AuthenticationFactory. Each get call returns a new instance from the
 * no-argument constructor, with no dependencies to resolve and no members to inject.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthenticationFactory$$InjectAdapter extends Binding<AuthenticationFactory> implements Provider<AuthenticationFactory> {

  public AuthenticationFactory$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.AuthenticationFactory", "members/com.ge.dig.sws.grid.core.AuthenticationFactory", false, AuthenticationFactory.class);
  }

  @Override
  public AuthenticationFactory get() {
    return new AuthenticationFactory();
  }

}
