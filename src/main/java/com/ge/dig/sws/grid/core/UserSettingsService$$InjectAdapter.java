/*
 * Dagger binding that builds a UserSettingsService and fills its preferences field from the
 * UserSettingsPreference binding.
 */
package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector for UserSettingsService. It lives in the .core package
 * so that it can reach the package-private preferences field.
 */
public final class UserSettingsService$$InjectAdapter extends Binding<UserSettingsService>
        implements Provider<UserSettingsService>, MembersInjector<UserSettingsService> {
    private Binding<UserSettingsPreference> preferences;

    public UserSettingsService$$InjectAdapter() {
        // The arguments are the provider key, the members-injection key, a non-singleton flag and
        // the bound class.
        super("com.ge.dig.sws.grid.core.UserSettingsService", "members/com.ge.dig.sws.grid.core.UserSettingsService", false, UserSettingsService.class);
    }

    @Override
    public void attach(Linker linker) {
        // attach must run before get or injectMembers, since both read this binding.
        preferences = ((Binding<UserSettingsPreference>) linker.requestBinding("com.ge.dig.sws.grid.core.UserSettingsPreference", UserSettingsService.class, (this.getClass()).getClassLoader()));
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
        // Declaring the dependency lets the graph check that a UserSettingsPreference binding
        // exists.
        dependencies.add(preferences);
    }

    @Override
    public UserSettingsService get() {
        UserSettingsService userSettingsService = new UserSettingsService();
        // The no-argument constructor leaves preferences unset until this injection assigns it.
        injectMembers(userSettingsService);
        return userSettingsService;
    }

    @Override
    public void injectMembers(UserSettingsService member) {
        member.preferences = preferences.get();
    }
}
