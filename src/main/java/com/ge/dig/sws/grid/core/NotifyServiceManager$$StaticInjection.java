/*
 * Dagger static injection that fills NotifyServiceManager.instance. attach looks up the
 * NotifyServiceManager binding through the linker, and inject, which must follow attach, stores
 * the resolved object in the static field.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class NotifyServiceManager$$StaticInjection extends StaticInjection {
  private Binding<NotifyServiceManager> instance;

  @Override
  public void attach(Linker linker) {
    instance = (Binding<NotifyServiceManager>) linker.requestBinding("com.ge.dig.sws.grid.core.NotifyServiceManager", NotifyServiceManager.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    NotifyServiceManager.instance = instance.get();
  }
}
