/*
 * Dagger binding that builds PMAssetsManagerImpl by constructor injection: attach looks up the
 * Context binding, getDependencies reports it, and get creates a new instance from the resolved
 * Context on each call.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PMAssetsManagerImpl$$InjectAdapter extends Binding<PMAssetsManagerImpl> {
  private Binding<Context> androidContext;

  public PMAssetsManagerImpl$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.PMAssetsManagerImpl", "members/com.ge.dig.sws.grid.core.PMAssetsManagerImpl", false, PMAssetsManagerImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get, since androidContext stays null until the linker supplies it.
    androidContext = (Binding<Context>) linker.requestBinding("android.content.Context", PMAssetsManagerImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(androidContext);
  }

  @Override
  public PMAssetsManagerImpl get() {
    return new PMAssetsManagerImpl(androidContext.get());
  }

}
