package com.ge.dig.sws.grid.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ServiceRouterImpl>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ServiceRouterImpl class
 * <li>Copying values from the injected object to your object
 * <li>Linking bindings for your object's dependencies
 * </ul>
 *
 */
public final class ServiceRouterImpl$$InjectAdapter extends Binding<ServiceRouterImpl>
implements Provider<ServiceRouterImpl>, MembersInjector<ServiceRouterImpl> {
	private Binding<ServiceFactory> serviceFactory;

	public ServiceRouterImpl$$InjectAdapter() {
		// The provide key is the class name, and the members key adds "members/". The true
		// argument marks the binding singleton, matching @Singleton on the class.
		super("com.ge.dig.sws.grid.core.ServiceRouterImpl", "members/com.ge.dig.sws.grid.core.ServiceRouterImpl", true, ServiceRouterImpl.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		serviceFactory = (Binding<ServiceFactory>) linker.requestBinding("com.ge.dig.sws.grid.core.ServiceFactory", ServiceRouterImpl.class, getClass().getClassLoader());
	}

	/**
	 * Used internally obtain dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// ServiceFactory is a members dependency because the constructor takes no arguments.
		injectMembersBindings.add(serviceFactory);
	}

	/**
	 * Returns a new, member-injected {@code ServiceRouterImpl}.
	 */
	@Override
	public ServiceRouterImpl get() {
		ServiceRouterImpl result = new ServiceRouterImpl();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @javax.inject.Inject} annotated fields in the given instance,
	 * smallest sublass first. 
	 */
	@Override
	public void injectMembers(ServiceRouterImpl object) {
		// Replaces the ServiceFactory created by the field initializer with the bound instance.
		object.serviceFactory = serviceFactory.get();
	}

}
