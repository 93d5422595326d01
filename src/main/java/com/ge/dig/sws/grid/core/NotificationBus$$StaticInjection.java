/*
 * Assigns NotificationBus's static instance field from the object graph: attach must run first to
 * resolve the binding, then inject overwrites any instance that defaultInstance already created.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class NotificationBus$$StaticInjection extends StaticInjection {
  private Binding<NotificationBus> instance;

  @Override
  public void attach(Linker linker) {
    instance = (Binding<NotificationBus>) linker.requestBinding("com.ge.dig.sws.grid.core.NotificationBus", NotificationBus.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.ge.dig.sws.grid.core.NotificationBus.instance = instance.get();
  }
}
