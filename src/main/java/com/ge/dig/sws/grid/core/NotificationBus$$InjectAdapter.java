/*
 * Dagger binding that supplies NotificationBus through its package-private constructor; each get
 * call builds a fresh bus rather than returning the defaultInstance singleton.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationBus$$InjectAdapter extends Binding<NotificationBus> implements Provider<NotificationBus> {

  public NotificationBus$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.NotificationBus", "members/com.ge.dig.sws.grid.core.NotificationBus", false, com.ge.dig.sws.grid.core.NotificationBus.class);
  }

  @Override
  public com.ge.dig.sws.grid.core.NotificationBus get() {
    return new NotificationBus();
  }

}
