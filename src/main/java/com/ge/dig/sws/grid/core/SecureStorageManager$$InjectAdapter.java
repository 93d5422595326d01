/*
 * Dagger binding that supplies SecureStorageManager. attach looks up the bindings for
 * SecureStorageRequirements and TouchID by their class-name keys, getDependencies reports both to
 * the graph, and get builds a manager from their current values. attach must run before get, or
 * both fields are still null.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Inject class for SecureStorageManager
 *
 */
public final class SecureStorageManager$$InjectAdapter extends Binding<SecureStorageManager> implements Provider<SecureStorageManager> {
  private Binding<SecureStorageRequirements> secureStorageRequirements;
  private Binding<TouchID> touchID;

  public SecureStorageManager$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get call builds a new manager.
    super("com.ge.dig.sws.grid.core.SecureStorageManager", "members/com.ge.dig.sws.grid.core.SecureStorageManager", false, SecureStorageManager.class);
  }

  @Override
  public void attach(Linker linker) {
    secureStorageRequirements = (Binding<SecureStorageRequirements>) linker.requestBinding("com.ge.dig.sws.grid.util.SecureStorageRequirements", SecureStorageManager.class, getClass().getClassLoader());
    touchID = (Binding<TouchID>) linker.requestBinding("com.ge.dig.sws.grid.core.TouchID", SecureStorageManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(secureStorageRequirements);
    getBindings.add(touchID);
  }

  @Override
  public SecureStorageManager get() {
    // Argument order must match the @Inject constructor: requirements first, then TouchID.
    return new SecureStorageManager(secureStorageRequirements.get(), touchID.get());
  }

}
