/*
 * Forwards REST calls under the cdb prefix to the database router, but only for the default
 * database, named either as configured or by the token "~"; any other name gets a 404. The manager
 * is set up first if needed, then the request is sent on with the same method, headers and raw
 * body to a rewritten URL.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.network.URLRequest;

import java.net.MalformedURLException;
import java.net.URL;

@RequestMapping("cdb")
class CDBService {

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE}, value = "/{dbName}/*")
    public void preformRequest(final ServiceSession session, @PathVariable String dbName) {
        // Only the default database is served; "~" is accepted as its alias and is rewritten to
        // the real name in convertRequestUrlForDatabaseRouter.
        if (dbName.equals("~") || dbName.equals(IxnozoMobileConfiguration.defaultDatabaseName)) {
            if (!IxnozoCouchbaseManager.defaultInstance().isManagerSetup()) {
                // Setup runs through a callback, so the request is forwarded only once the
                // callback reports success; a failure becomes a 500 carrying the failure text.
                getServiceHelper().setupManager((b,failure) -> {
                    if (b) {
                        callRouterWithRequest(session);
                    } else {
                        session.respondWithStatusCodeAndBody(
                                500, DBTaskFailure.toString(failure));
                    }
                });
            } else {
                callRouterWithRequest(session);
            }
        } else {
            // Both answers are 404; only the message tells a missed read apart from an attempt to
            // create another database.
            if (session.request().method() == RequestMethod.GET) {
                session.respondWithStatusCodeAndBody(404, "Database not found");
            } else {
                session.respondWithStatusCodeAndBody(
                        404, "Create new database not supported!");
            }
        }
    }

    private void callRouterWithRequest(final ServiceSession session) {
        final URLRequest request = session.request();

        URL requestWithReplacedPath = null;
        try {
            requestWithReplacedPath = convertRequestUrlForDatabaseRouter(request.url());
        } catch (MalformedURLException e) {
            // a malformed URL is reported below as a bad request
        }

        // Reached when the rewritten URL could not be built, because the caught exception leaves
        // the variable null.
        if (requestWithReplacedPath == null) {
            session.respondWithStatusCodeAndBody(400, "Request URL incorrect for database REST request");
            return;
        }
        final URLRequest modifiedRequest = new URLRequest(requestWithReplacedPath,
                request.method(),
                request.getHeaders(),
                request.rawBody());
        // The router's result is returned as the response and the session is completed in the same
        // callback.
        IxnozoCouchbaseManager.defaultInstance().callRouter(modifiedRequest, result -> {
            session.responseReturn(result);
            session.completeSession();
        });
    }

    private String removeServiceIdFromPath(String path) {
        String result = path;
        if (result.startsWith("/cdb")) {
            result = result.replaceFirst("/cdb", "");
        }
        return result;
    }

    private String replaceDatabaseTokenWithName(String path) {
        String result = path;
        if (result.startsWith("/~")) {
            result = result.replaceFirst("~", IxnozoMobileConfiguration.defaultDatabaseName);
        }
        return result;
    }

    /**
     * The /cdb prefix must be removed first, because the ~ check only looks at the start of the
     * path. For example, /cdb/~/doc1?rev=2 becomes /~/doc1?rev=2 and then /<default
     * name>/doc1?rev=2. The query is kept because getFile includes it, and protocol, host and port
     * are copied unchanged.
     */
    URL convertRequestUrlForDatabaseRouter(URL url) throws MalformedURLException {
        String path = replaceDatabaseTokenWithName(removeServiceIdFromPath(url.getFile()));
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
    }

    DBServiceHelper getServiceHelper() {
        return new DBServiceHelperImpl();
    }
}
