/*
 * Binding that builds DaggerServiceProvider instances. attach looks up the ObjectGraph and
 * dagger.Module bindings by key, and getDependencies lists both as field dependencies. get
 * constructs a new provider and then assigns both fields through injectMembers. attach must run
 * before get, since it sets the bindings that injectMembers reads.
 */
package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DaggerServiceProvider$$InjectAdapter extends Binding<DaggerServiceProvider> implements Provider<DaggerServiceProvider>, MembersInjector<DaggerServiceProvider> {
    private Binding<ObjectGraph> objectGraph;
    private Binding<dagger.Module> daggerModule;

    public DaggerServiceProvider$$InjectAdapter() {
        // Not a singleton, so each get() returns a new provider.
        super("com.ge.dig.sws.grid.core.DaggerServiceProvider", "members/com.ge.dig.sws.grid.core.DaggerServiceProvider", false, DaggerServiceProvider.class);
    }

    @Override
    public void attach(Linker linker) {
        objectGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", DaggerServiceProvider.class, getClass().getClassLoader());
        daggerModule = (Binding<dagger.Module>) linker.requestBinding("dagger.Module", DaggerServiceProvider.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because the constructor takes no arguments.
        injectMembersBindings.add(objectGraph);
        injectMembersBindings.add(daggerModule);
    }

    @Override
    public DaggerServiceProvider get() {
        DaggerServiceProvider result = new DaggerServiceProvider();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DaggerServiceProvider object) {
        object.objectGraph = objectGraph.get();
        object.daggerModule = daggerModule.get();
    }

}
