/*
 * Dagger binding that builds AndroidNetworkReachabilityManager. attach resolves a Context binding
 * and a members binding for the ReachabilityManager supertype. get constructs the object with the
 * resolved Context and then runs member injection, which is handed entirely to the supertype
 * binding. attach must run before get or injectMembers, because both read the fields it sets.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AndroidNetworkReachabilityManager$$InjectAdapter extends Binding<AndroidNetworkReachabilityManager> {
  private Binding<Context> context;
  private Binding<ReachabilityManager> supertype;

  public AndroidNetworkReachabilityManager$$InjectAdapter() {
    super("com.ge.dig.sws.grid.core.AndroidNetworkReachabilityManager", "members/com.ge.dig.sws.grid.core.AndroidNetworkReachabilityManager", false, AndroidNetworkReachabilityManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AndroidNetworkReachabilityManager.class, getClass().getClassLoader());
    // Requested as a members binding, so only ReachabilityManager's injected fields are filled;
    // AndroidNetworkReachabilityManager declares no injected fields of its own.
    supertype = (Binding<ReachabilityManager>) linker.requestBinding("members/com.ge.dig.sws.grid.core.ReachabilityManager", AndroidNetworkReachabilityManager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AndroidNetworkReachabilityManager get() {
    AndroidNetworkReachabilityManager result = new AndroidNetworkReachabilityManager(context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AndroidNetworkReachabilityManager object) {
    supertype.injectMembers(object);
  }

}
