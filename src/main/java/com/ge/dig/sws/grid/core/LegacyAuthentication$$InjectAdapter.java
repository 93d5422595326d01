package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LegacyAuthentication>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor (LegacyAuthentication)</li>
 * <li>Injecting fields (LegacyAuthentication.platform)</li>
 * <li>Injecting fields declared in supertypes</li>
 * </ul>
 */
public final class LegacyAuthentication$$InjectAdapter extends Binding<LegacyAuthentication> implements Provider<LegacyAuthentication>, MembersInjector<LegacyAuthentication> {
    /**
     * These are filled by attach and read in injectMembers.
     */
    private Binding<Platform> platform;
    private Binding<OfflineAuthenticator> supertype;

    public LegacyAuthentication$$InjectAdapter() {
        super("com.ge.dig.sws.grid.core.LegacyAuthentication", "members/com.ge.dig.sws.grid.core.LegacyAuthentication", false, LegacyAuthentication.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key must match Platform's fully qualified name. The "members/" key for the supertype
        // requests field injection only, not construction.
        platform = (Binding<Platform>) linker.requestBinding("com.ge.dig.sws.grid.core.Platform", LegacyAuthentication.class, getClass().getClassLoader());
        supertype = (Binding<OfflineAuthenticator>) linker.requestBinding("members/com.ge.dig.sws.grid.core.OfflineAuthenticator", LegacyAuthentication.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(platform);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public LegacyAuthentication get() {
        // Built through the no-argument constructor, so the platform field's initializer value is
        // replaced here.
        LegacyAuthentication result = new LegacyAuthentication();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields annotated with  @Inject
     */
    @Override
    public void injectMembers(LegacyAuthentication object) {
        object.platform = platform.get();
        // The supertype's members are injected after this class's own field.
        supertype.injectMembers(object);
    }
}
