/*
 * Declares which service classes the graph may inject and supplies three values: the module's own
 * annotation, the object graph stored in it, and a DBServiceHelper wired to the ServiceRouter.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.ge.dig.sws.grid.services.OrientationDetectionService;
import com.ge.dig.sws.grid.services.ProximitySensorService;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

@Module(complete = false, injects = {
        DaggerServiceProvider.class,
        OpenURLService.class,
        BootService.class,
        DBServiceHelperImpl.class,
        UserSettingsService.class,
        SecureStorageService.class,
        TouchIDService.class,
        ProximitySensorService.class,
        OrientationDetectionService.class,
        UserAuthService.class
}, library = true)
public class ServicesModule {

	// Filled only through setObjectGraph; until then getGraph provides null.
	private ObjectGraph graph;

	// Provides this class's own Module annotation.
	@Provides
	public Module getDaggerModule() {
		return getClass().getAnnotation(Module.class);
	}

	@Provides
	public ObjectGraph getGraph() {
		return graph;
	}

	public void setObjectGraph(ObjectGraph graph) {
		this.graph = graph;
	}

	@Provides
	public DBServiceHelper providesDBServicesHelper(ServiceRouter serviceRouter) {
		DBServiceHelperImpl helper = new DBServiceHelperImpl();
		// Assigned directly because the helper is created here with new rather than by the graph.
		helper.router = serviceRouter;
		return helper;
	}
}
