/*
 * Dagger binding for AndroidTouchID, which has no injected constructor. get builds it with the
 * no-argument constructor, then injectMembers assigns the Context and ActivityProvider fields from
 * bindings resolved in attach. Both dependencies are reported as members-injection dependencies,
 * and attach must run before get.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AndroidTouchID$$InjectAdapter extends Binding<AndroidTouchID> {
  private Binding<Context> context;
  private Binding<ActivityProvider> activityProvider;

  public AndroidTouchID$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.AndroidTouchID", "members/com.ge.dig.sws.grid.core.AndroidTouchID", false, AndroidTouchID.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AndroidTouchID.class, getClass().getClassLoader());
    activityProvider = (Binding<ActivityProvider>) linker.requestBinding("com.ge.dig.sws.grid.core.ActivityProvider", AndroidTouchID.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(context);
    injectMembersBindings.add(activityProvider);
  }

  @Override
  public AndroidTouchID get() {
    AndroidTouchID result = new AndroidTouchID();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AndroidTouchID object) {
    // Writes the fields directly, so their names and visibility must stay in step with
    // AndroidTouchID.
    object.context = context.get();
    object.activityProvider = activityProvider.get();
  }

}
