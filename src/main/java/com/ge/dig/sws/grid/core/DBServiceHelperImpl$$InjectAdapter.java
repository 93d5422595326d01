/*
 * Binding that supplies DBServiceHelperImpl instances to the injector. attach looks up the
 * ServiceRouter binding, and getDependencies reports it as a field dependency. get builds a new
 * object with the no-argument constructor and then runs injectMembers to assign router. Because
 * injection runs after the constructor, the injected router replaces the one the constructor takes
 * from MobileManager.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DBServiceHelperImpl$$InjectAdapter extends Binding<DBServiceHelperImpl> implements Provider<DBServiceHelperImpl>, MembersInjector<DBServiceHelperImpl> {
    private Binding<ServiceRouter> router;

    public DBServiceHelperImpl$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, so each get() builds a new
        // instance.
        super("com.ge.dig.sws.grid.core.DBServiceHelperImpl", "members/com.ge.dig.sws.grid.core.DBServiceHelperImpl", false, DBServiceHelperImpl.class);
    }

    @Override
    public void attach(Linker linker) {
        router = (Binding<ServiceRouter>) linker.requestBinding("com.ge.dig.sws.grid.serviceFoundation.ServiceRouter", DBServiceHelperImpl.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(router);
    }

    @Override
    public DBServiceHelperImpl get() {
        DBServiceHelperImpl result = new DBServiceHelperImpl();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DBServiceHelperImpl object) {
        object.router = router.get();
    }

}
