/*
 * Dagger members-injection binding that fills the serviceRouter field of NotifyServiceManager.
 * attach looks up the ServiceRouter binding through the linker, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies its value into the field. attach must run
 * before injectMembers, because the field is null until then.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NotifyServiceManager$$InjectAdapter extends Binding<NotifyServiceManager> implements MembersInjector<NotifyServiceManager> {
  private Binding<ServiceRouter> serviceRouter;

  public NotifyServiceManager$$InjectAdapter() {
    // The provide key is null, so this binding only injects fields and never constructs a
    // NotifyServiceManager.
    super(null, "members/com.ge.dig.sws.grid.core.NotifyServiceManager", false, NotifyServiceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    serviceRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", NotifyServiceManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(serviceRouter);
  }

  @Override
  public void injectMembers(NotifyServiceManager object) {
    object.serviceRouter = serviceRouter.get();
  }

}
