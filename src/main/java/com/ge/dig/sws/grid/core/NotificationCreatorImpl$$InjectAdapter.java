/*
 * Dagger binding that builds NotificationCreatorImpl with its no-argument constructor and then
 * fills the activityClass field from a java.lang.Class binding.
 */
package com.ge.dig.sws.grid.core;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NotificationCreatorImpl$$InjectAdapter extends Binding<NotificationCreatorImpl> {
  private Binding<Class> activityClass;

  public NotificationCreatorImpl$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.NotificationCreatorImpl", "members/com.ge.dig.sws.grid.core.NotificationCreatorImpl", false, com.ge.dig.sws.grid.core.NotificationCreatorImpl.class);
  }

  /**
   * Must run before get or injectMembers, because until then the activityClass binding is null.
   */
  @Override
  public void attach(Linker linker) {
    activityClass = (Binding<Class>) linker.requestBinding("java.lang.Class", com.ge.dig.sws.grid.core.NotificationCreatorImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(activityClass);
  }

  @Override
  public NotificationCreatorImpl get() {
    NotificationCreatorImpl result = new NotificationCreatorImpl();
    injectMembers(result);
    return result;
  }

  /**
   * Each call reads the binding again and overwrites whatever value the field already holds.
   */
  @Override
  public void injectMembers(NotificationCreatorImpl object) {
    object.activityClass = activityClass.get();
  }

}
