package com.ge.dig.sws.grid.core;

import java.util.Map;

/**
 * {@link VersionAddendumProvider} is an interface for extending the list of version information
 * available via {@link VersionService} and {@link VersionInfo}.
 * <p>
 * Implement the below interface and add an instance of the class as an addendum provider using {@link VersionInfo#addVersionAddendumProvider(VersionAddendumProvider)}.
 * <p>
 * A registered provider can be removed again with {@link VersionInfo#removeVersionAddendumProvider(VersionAddendumProvider)}.
 * <p>
 * Implementors of the <code>getVersionAddendum()</code> method should avoid blocking behavior while building the returned {@link Map},
 * since it is called while version information is collected, e.g. when {@link VersionService} handles a request.
 */
public interface VersionAddendumProvider {

    /**
     * The <code>getVersionAddendum()</code> method is required for implementation of this interface.
     * See additional documentation in the class description field above.
     *
     * @return a map of keys/value pairs (of type Strings) to be used as additional entries in the version service.
     */
    public Map<String, String> getVersionAddendum();
}
