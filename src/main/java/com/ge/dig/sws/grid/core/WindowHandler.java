package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.enums.WaitState;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.URLQueryParser;
import com.ge.dig.sws.grid.platform.WaitStateModel;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.util.MapUtil;
import com.ge.dig.sws.grid.util.SafeMapValueExtractor;
import com.ge.dig.sws.grid.util.SynchronousTaskObserver;
import com.ge.dig.sws.grid.util.TaskObserver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Drives the UI window: shows or hides the spinner, shows the serious error page, and loads a web
 * app whose location comes from database documents.
 */
class WindowHandler {
    public enum WindowStatusCode {
        Success,
        DocumentRetrievalError,
        PathToDocumentCouldNotBeDetermined,
    }

    /**
     * <p>
     * <b>Description: </b>
     * 
     * This method will show a spinner.
     * </p>
     * 
     * @param view view conduit that interfaces the UI.
     * @param message custom message that will be displayed with the spinner.
     */
    public void showSpinner(final WindowView view, final String message) {
        updateWindowState(WaitState.Waiting, view, message);
    }

    /**
     * <p>
     * <b>Description: </b>
     * 
     * This method will hide a spinner.
     * </p>
     * 
     * @param view view conduit that interfaces the UI.
     * @param message custom message that will be displayed with the spinner.
     */
    public void hideSpinner(final WindowView view, final String message) {
        updateWindowState(WaitState.NotWaiting, view, message);
    }

    /**
     * <p>
     * <b>Description: </b>
     * 
     * This method will update the spinner state to show/hide.
     * </p>
     * 
     * @param state status of the spinner where the valid values are Waiting or NotWaiting.
     * @param view view conduit that interfaces the UI.
     * @param message custom message that will be displayed with the spinner.
     */
    private void updateWindowState(final WaitState state, final WindowView view, final String message) {
        String decodedMessage = message;
        if (decodedMessage != null) {
            // Plus signs become spaces before decoding, as in form-encoded text, and the
            // surrounding whitespace is trimmed.
            decodedMessage = decodedMessage.replace("+", " ").trim();
            // A '%' not followed by two hex digits is escaped as "%25" so URLDecoder does not
            // throw on it. For example, "50% done" becomes "50%25 done", which decodes back to
            // "50% done".
            decodedMessage = decodedMessage.replaceAll("%(?![0-9a-fA-F]{2})", "%25").trim();
            try {
                String safeMessage = URLDecoder.decode(decodedMessage, "UTF-8");
                // The decoded text is used only if it has no U+FFFD replacement character, which a
                // percent sequence that is not valid UTF-8 (such as "%FF") would produce.
                if (!safeMessage.contains("\uFFFD")) {
                    decodedMessage = safeMessage;
                }
            }
            catch (UnsupportedEncodingException uee) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run. If it does, the message keeps the escaping done above.
                IxnozoSDKLogger.warning(getClass().getName(), "could not decode message for spinner: " + uee.getLocalizedMessage());
            }
        }
        // A null message reaches the view as null; only non-null messages are decoded.
        view.updateWaitState(new WaitStateModel(state, decodedMessage));
    }

    /**
     * <p>
     * <b>Description: </b>
     * 
     * This method will show the serious error page with the given error message.
     * </p>
     * 
     * @see WindowHandler#showSeriousErrorPage(Platform, String, String, String)
     * 
     * @param platform the current {@link Platform}.
     * @param errorMessage an error message to show the user.
     * @throws Exception exception raised if problems.
     */
    public void showSeriousErrorPage(final Platform platform, final String errorMessage) throws Exception {
        // Same as the full overload, with no route and no method.
        showSeriousErrorPage(platform, errorMessage, null, null);
    }

    /**
     * <p>
     * <b>Description: </b>
     * 
     * This method will show the serious error html page to the user.
     * </p>
     * 
     * @param platform the current {@link Platform}.
     * @param errorMessage an error message to show the user.
     * @param route a URL to show the user.
     * @param method an HTTP method used when redirected to the route.
     * @throws Exception exception if there are problems
     */
    public void showSeriousErrorPage(final Platform platform, final String errorMessage, final String route,
            final String method) throws Exception {
        // May be null if the page cannot be found or its file path cannot be turned into a URL.
        URL seriousErrorPageURL = retrieveSeriousErrorPagePath();
        if (seriousErrorPageURL != null && seriousErrorPageURL.toString().startsWith("jar:")) {
            // Serious error page is packaged in a jar. In this case we will load using the platform
            // directly.
            platform.loadURL(seriousErrorPageURL.toString(),
                    new MapUtil("e", errorMessage, "route", route, "method", method).asMap());
        } else {
            // For a non-jar URL, the error text, route and method are appended as query
            // parameters. Any exception while building or loading the URL falls back to the
            // platform alert with the same values.
            try {
                URLQueryParser urlQueryParser = new URLQueryParser(seriousErrorPageURL);
                urlQueryParser.addQueryParameter("e", errorMessage);
                urlQueryParser.addQueryParameter("route", route);
                urlQueryParser.addQueryParameter("method", method);
                // The whole URL, query included, is percent-decoded before it is handed to the
                // platform.
                platform.loadURL(URLDecoder.decode(urlQueryParser.url().toString(), "UTF-8"));
            }
            catch (Exception e) {
                // fall back to the platform's alert
                platform.showAlert(errorMessage, route, method);
            }
        }
    }

    /**
     * <p>
     * <b>Description: </b>
     * 
     * This method will return the full path of the serious error html page.
     * </p>
     * 
     * @return the URL to the serious error page; <code>null</code> otherwise.
     */
    private URL retrieveSeriousErrorPagePath() {
        // The page path is the www folder, then a '/', then the configured page name. It is
        // resolved either as a classpath resource or under the base asset folder.
        ClassLoader classLoader = WindowHandler.class.getClassLoader();
        String wwwRoot = IxnozoMobileConfiguration.wwwFolderName;

        // A null www folder counts as empty. The '/' is added only when the folder is non-empty:
        // "www" + "error.html" gives "www/error.html", and "" gives "error.html".
        if (wwwRoot == null) {
            wwwRoot = "";
        }
        if (wwwRoot.length() > 0) {
            wwwRoot += '/';
        }
        String pathToSeriousErrorPage = wwwRoot + IxnozoMobileConfiguration.seriousErrorPage;

        URL seriousErrorPage = null;

        // With no base asset folder, the page is looked up on the classpath. That lookup can
        // return a "jar:" URL, or null if the resource is absent.
        if (IxnozoMobileConfiguration.baseAssetFolderPath == null) {
            seriousErrorPage = classLoader.getResource(pathToSeriousErrorPage);
        } else {
            try {
                // A file URL is built from the path without checking that the file exists.
                File file = new File(IxnozoMobileConfiguration.baseAssetFolderPath + File.separator + pathToSeriousErrorPage);
                seriousErrorPage = file.toURI().toURL();
            }
            catch (MalformedURLException e) {
                // After logging, null is returned.
                IxnozoSDKLogger.error(this, "Could not transform file path: "
                                + IxnozoMobileConfiguration.baseAssetFolderPath + File.separator
                                + pathToSeriousErrorPage + " to file URL");
            }
        }

        return seriousErrorPage;
    }

    /**
     * <p>
     * This method will load a web app using the given app id.
     * </p>
     * 
     * @param appId app Id matching the web app document to be loaded.
     * @param platform reference to the {@link Platform}.
     * @param dbmanager reference to the {@link DBManager}.
     * @return webAppStatusCode pass or fail status.
     */
    public WindowStatusCode loadWebAppForAppId(
            final String appId,
            final Platform platform,
            final DBManager dbmanager) {
        // Blocks the calling thread until the asynchronous overload reports its result through the
        // observer.
        SynchronousTaskObserver<WindowStatusCode> observer = new SynchronousTaskObserver<WindowStatusCode>();
        loadWebAppForAppId(appId, platform, dbmanager, observer);
        IxnozoSDKLogger.trace(this, "Waiting for webview to load");
        observer.waitForResult();
        IxnozoSDKLogger.trace(this, "webview load complete");
        return observer.getResult();
    }

    /**
     * <p>
     * Load WebApp for given App Id.
     * </p>
     * 
     * @param appId app Id matching the web app document to be loaded.
     * @param platform reference to the {@link Platform}.
     * @param dbmanager reference to the {@link DBManager}.
     * @param observer an observer for when web view has been loaded.
     */
    public void loadWebAppForAppId(final String appId,
                                   final Platform platform,
                                   final DBManager dbmanager,
                                   final TaskObserver<WindowStatusCode> observer) {

        // These preconditions throw instead of reporting through the observer, so they reach the
        // caller directly.
        if (dbmanager == null || appId == null || platform == null || appId.length() == 0) {
            throw new RuntimeException("You must provide a appId, Platform instance and a dbmanager");
        }

        // Every failure below is reported through the observer. Path problems give
        // PathToDocumentCouldNotBeDetermined; everything else gives DocumentRetrievalError.
        try {
            // Find the webapp document id through the pm-app document.
            String webAppDocId = getWebAppDocumentIdFromDatabase(dbmanager, CoreConfigurationLoader.getPMAppDocumentId(), appId);
            if (webAppDocId == null) {
                observer.taskComplete(false, WindowStatusCode.DocumentRetrievalError, "Could not find WebApp with matching AppId");
                return;
            }

            // Load the webapp document into memory before using
            Map<String, Object> webAppMap = retrieveWebAppDocumentProperties(dbmanager, webAppDocId);
            if (webAppMap == null) {
                observer.taskComplete(false, WindowStatusCode.DocumentRetrievalError, "Could not find WebApp with matching AppId");
                return;
            }

            // Extract the directory of the document
            SafeMapValueExtractor webAppValueExtractor = new SafeMapValueExtractor(webAppMap);
            String directory = (String) webAppValueExtractor.get("attachments_path", String.class);

            // Extract the filename
            Map<String, Object> document = (Map<String, Object>) webAppValueExtractor.get("document", Map.class);
            SafeMapValueExtractor documentMapExtractor = new SafeMapValueExtractor(document);
            String path = (String) documentMapExtractor.get("main", String.class);

            // This inner try keeps URL-building failures separate from document-retrieval
            // failures, so each gets its own status code.
            try {
                // Validate the directory path if not provide throw a exception.
                if (directory == null) {
                    throw new MalformedURLException("The file path can not be null");
                }

                // Builds a file URL with an empty host. For example, "/data/app" + "/" +
                // "index.html" gives "file:/data/app/index.html".
                URL url = new URL("file", "", directory + File.separator + path);
                IxnozoSDKLogger.trace(this, "Asking web view to load url " + url.toString());
                platform.loadURL(url.toString(), document);
                IxnozoSDKLogger.trace(this, "Finished loading webview for url " + url.toString());
                // Success is reported only after the platform's loadURL has returned.
                observer.taskComplete(true, WindowStatusCode.Success, null);
            }
            catch (MalformedURLException e) {
                observer.taskComplete(false, WindowStatusCode.PathToDocumentCouldNotBeDetermined, e.getMessage());
            }
        }
        catch (Exception e) {
            IxnozoSDKLogger.error(this, "WindowHandler: could not load WebApp for app ["+appId+"]: "+e.getMessage(), e);
            observer.taskComplete(false, WindowStatusCode.DocumentRetrievalError, e.getMessage());
        }
    }

    /**
     * Every attempt reuses the same observer, so a failure leaves its last error message there for
     * the exception below.
     */
    private String getWebAppDocumentIdFromDatabase(DBManager dbManager, String pmAppDocumentId, String appId) throws Exception {
        // Loading the pm-app document from the database using pmAppDocumentId, retrying up to 3 times.
        final SynchronousTaskObserver<Map<String, Object>> callback = new SynchronousTaskObserver<Map<String, Object>>();
        String databaseName = IxnozoMobileConfiguration.defaultDatabaseName;
        // When the hybrid UI database is enabled, it replaces the default database for this
        // lookup.
        if (IxnozoMobileConfiguration.isHybridUIDBEnabled) {
            IxnozoSDKLogger.trace(this, "Getting webapp doc id from hybridUI.");
            databaseName = IxnozoMobileConfiguration.defaultHybridUIDatabaseName;
        }

        Map<String, Object> pmApplicationMap = null;
        int retries = 0;
        // Makes at most 3 attempts. Only a null or failed result causes another try.
        while (retries < 3 && pmApplicationMap == null) {
            pmApplicationMap = getAppDoc(dbManager, pmAppDocumentId, callback, databaseName);
            if (pmApplicationMap == null) {
                IxnozoSDKLogger.error("!!SeriousError!! couldn't load webapp for id [" + pmAppDocumentId + "] retry "
                                + (retries + 1));
                retries++;
            }
        }

        if (pmApplicationMap == null) {
            // The caller catches this and reports DocumentRetrievalError.
            throw new Exception(callback.getErrorMessage());
        }

        return findWebAppName(pmApplicationMap, appId);
    }

    /**
     * Blocks for up to retrieveDocumentTimeout seconds. A failed retrieval returns null instead of
     * throwing.
     */
    private Map<String, Object> getAppDoc(DBManager dbManager, String pmAppDocumentId,
            final SynchronousTaskObserver<Map<String, Object>> callback, String databaseName) throws Exception {
        // Execute the callback to retrieve the map.
        dbManager.getDocument(
                databaseName,
                pmAppDocumentId,
                new DBTaskCompleteMapCallback() {
                    @Override
                    public void onComplete(Boolean success, Map<String, Object> resultMap, DBTaskFailure error) {
                        callback.taskComplete(success, resultMap, DBTaskFailure.toString(error));
                    }
                });
        callback.waitForResult(CoreConfigurationLoader.retrieveDocumentTimeout(), TimeUnit.SECONDS);
        Map<String, Object> pmAppDocumentAsMap = callback.getResult();
        // Return null if retrieving the document failed.
        if (callback.isFailure()) {
            pmAppDocumentAsMap = null;
        }
        return pmAppDocumentAsMap;
    }

    /**
     * <p>
     * This method will retrieve the attachments of the webapp document with the given id.
     * </p>
     * 
     * @param dbManager an instance of the database manager to communicate with the DB.
     * @param pmAppDocumentId the id of the webapp document to retrieve.
     * @return Map<String, Object> returns the retrieved document.
     * @throws Exception thrown when there was an issue retrieving the document.
     */
    private Map<String, Object> retrieveWebAppDocumentProperties(final DBManager dbManager, final String pmAppDocumentId) throws Exception {

        // Load webapp document
        final SynchronousTaskObserver<Map<String, Object>> callback = new SynchronousTaskObserver<Map<String, Object>>();
        String databaseName = IxnozoMobileConfiguration.defaultDatabaseName;
        if (IxnozoMobileConfiguration.isHybridUIDBEnabled) {
            IxnozoSDKLogger.trace(this, "Getting webapp attachments from hybridUI.");
            databaseName = IxnozoMobileConfiguration.defaultHybridUIDatabaseName;
        }
        dbManager.getDocumentAttachments(
                databaseName,
                pmAppDocumentId,
                new DBTaskCompleteMapCallback() {
                    @Override
                    public void onComplete(Boolean success, Map<String, Object> resultMap, DBTaskFailure error) {
                        callback.taskComplete(success, resultMap, DBTaskFailure.toString(error));
                    }
                });
        // Attachment extraction has its own timeout, separate from the document retrieval timeout.
        callback.waitForResult(CoreConfigurationLoader.extractApplicationTimeout(), TimeUnit.SECONDS);
        if (callback.isFailure()) {
            throw new Exception(callback.getErrorMessage());
        }

        return callback.getResult();
    }


    /**
     * <p>
     * This method searches for the correct webapp document using a provided AppId and returns the webapp name.
     * </p>
     * 
     * @param pmAppDocument the application document containing the dependencies used in the webapp.
     * @param appId unique identifier to search and find a correct doc (if it exists) from the pm application doc.
     * @return the dependency id if a matching dependency was found; appId if none matched; null if the match has no
     *         dependency map.
     */
    private String findWebAppName(final Map<String, Object> pmAppDocument, final String appId) {
        // If no dependency key matches, the appId itself is used as the web app document id.
        String webAppName = appId;
        // Retrieve App documents
        Map<String, Object> pmAppDepDocumentsAsMap = (Map<String, Object>) new SafeMapValueExtractor(pmAppDocument).get(IxnozoMobileConfiguration.pmAppDocumentDependenciesKey, Map.class);

        // Get App document from PM Application document dependencies.
        if (pmAppDepDocumentsAsMap != null) {
            SafeMapValueExtractor depMapExtractor = new SafeMapValueExtractor(pmAppDepDocumentsAsMap);

            for (Object key : pmAppDepDocumentsAsMap.keySet()) {
                if (key.equals(webAppName)) {
                    Map<String, Object> dependencyMap = (Map<String, Object>) depMapExtractor.get(key, Map.class);
                    // A matching key whose value is not a map yields null, which the caller
                    // reports as DocumentRetrievalError.
                    if (dependencyMap == null) {
                        webAppName = null;
                        break;
                    }

                    SafeMapValueExtractor dependencyExtractor = new SafeMapValueExtractor(dependencyMap);
                    // After a match, the search stops and this dependency id is used.
                    webAppName = (String) dependencyExtractor.get("id", String.class);
                    break;
                }
            }
        }

        return webAppName;
    }
}
