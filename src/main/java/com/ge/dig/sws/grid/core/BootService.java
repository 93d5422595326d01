/*
 * Answers the "/boot" start, stop and restart requests by chaining asynchronous steps, where each
 * step's callback starts the next. Start registers the core and configured services and reloads
 * configuration. It then posts an auth request and, depending on connectivity, sets up the
 * databases, may replicate, and asks the window service to show the starter web app named in the
 * app document. Stop and restart run a fixed teardown chain of routed requests, then leave only
 * this service registered. Every boot outcome ends in sendResponse, which completes the caller's
 * session and moves the shared state out of INITIALIZING.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.core.notifications.StagedAppLifeCycleEvent;
import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.enums.WaitState;
import com.ge.dig.sws.grid.exceptions.InternalServerErrorException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.PMAPIResponseHandler;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.network.URLResponse;
import com.ge.dig.sws.grid.platform.IxnozoConstants;
import com.ge.dig.sws.grid.platform.WaitStateModel;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

@RequestMapping(value = "/boot")
class BootService {
    /**
     * Static, so every BootService instance shares it. It is non-null while the auth POST from
     * startBootSequence is in flight, and cleared when that request completes or fails to start.
     * Any boot that finds it set is refused with 403.
     */
    private static ServiceSession pendingAuthRequest = null;

    @Inject
    Platform platform;
    @Inject
    ServiceRouter requestRouter;
    @Inject
    DBServiceHelper dbServiceHelper;
    /**
     * The service classes registered at every boot. A null set makes the boot answer 500 through
     * registerCoreServices.
     */
    @Inject
    Set<Class> coreServicesList;
    @Inject
    AuthenticationManager authenticationManager;
    @Inject
    I18nHandler i18nHandler;

    /**
     * Only INITIALIZING blocks a new start. sendResponse sets IDLE on failure and STARTED on 200,
     * so after either outcome a new start is accepted.
     */
    private BootState state = BootState.IDLE;

    @RequestMapping(value = "start", method = RequestMethod.POST)
    public void start(final ServiceSession serviceSession) {
        // A second start while one is running gets 403 and its session is closed at once; the
        // running boot is left untouched.
        if (state == BootState.INITIALIZING) {
            serviceSession.response().setStatusCode(403);
            serviceSession.dataReturn("Already in process of boot start.".getBytes());
            serviceSession.responseReturn(serviceSession.response());
            serviceSession.completeSession();
        } else {
            final MobileManager instance = MobileManager.instance();
            // The Start lifecycle event is posted before the state changes or any work begins.
            instance.getNotificationSender().postNotification(StagedAppLifeCycleEvent
                .makeEventStart(AppLifeCycleEnum.Start));
            IxnozoSDKLogger.trace("Boot sequence started...");
            // The state must be set before the chain starts, because a start request arriving
            // mid-boot relies on it to be refused.
            state = BootState.INITIALIZING;
            authenticationManager.cleanAuthData();
            startBootSequence(serviceSession);
        }
    }

    @RequestMapping(value = "stop", method = RequestMethod.POST)
    public void stop(final ServiceSession serviceSession) {
        // An interim 100 goes back at once. The final 200 follows only after the whole stop chain
        // succeeds; a failing step answers 500 through sendResponse instead.
        serviceSession.response().setStatusCode(100);
        serviceSession.responseReturn(serviceSession.response());
        doStop(serviceSession, new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                // Configuration is reloaded after teardown, before the session is completed.
                IxnozoMobileConfiguration.loadConfiguration();
                serviceSession.respondWithStatusCodeAndCompleteSession(200);
            }
        });
    }

    @RequestMapping(value = "restart", method = RequestMethod.POST)
    public void restart(final ServiceSession serviceSession) {
        // Same interim 100 as stop; the final status depends on whether the boot service starts
        // again.
        serviceSession.response().setStatusCode(100);
        serviceSession.responseReturn(serviceSession.response());
        doStop(serviceSession, new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                IxnozoMobileConfiguration.loadConfiguration();
                try {
                    // This is the only difference from stop: the boot service is started again
                    // through MobileManager. Any exception from that becomes a 500 carrying its
                    // message.
                    MobileManager.instance().startBootService();
                    serviceSession.respondWithStatusCodeAndCompleteSession(200);
                } catch (Exception e) {
                    IxnozoSDKLogger.error(this, "error attempting to start boot service for restart ", e);
                    sendResponse(serviceSession, 500, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * IDLE before any boot or after a failed one, INITIALIZING while a start runs, STARTED after a
     * 200 outcome.
     */
    private enum BootState {
        IDLE,
        INITIALIZING,
        STARTED
    }

    /**
     * Step callback used by the stop/restart sequence.
     */
    interface RestartTaskCallback {
        /**
         * When success is false, the message is passed on as the 500 response body.
         */
        void onComplete(boolean success, String message);
    }

    /**
     * Builds the stop chain back to front, because each callback must reference the next one. It
     * runs in this order: remove notifications, blank view, close database, cancel auth, logout,
     * optional extra workflow, re-register. Any failed step sends 500 and ends the chain, so
     * restartTaskCallback runs only when every step succeeds.
     */
    private void doStop(final ServiceSession serviceSession, final RestartTaskCallback restartTaskCallback) {
        final MobileManager instance = MobileManager.instance();
        instance.getNotificationSender().postNotification(StagedAppLifeCycleEvent
                .makeEventStart(AppLifeCycleEnum.Stop));

        final BootRestartWorkflowTask.BootRestartWorkflowTaskCompleted additionalBootWorkflowCallback = new BootRestartWorkflowTask.BootRestartWorkflowTaskCompleted() {
            @Override
            public void taskComplete() {
                // remove all registered services.. and register the mandatory services
                requestRouter.unregisterAllServices();
                // After everything is unregistered, BootService is registered again so later
                // start, stop or restart requests can still be routed.
                requestRouter.registerService(BootService.class);
                // null the cached app document so it gets pulled freshly after a stop/restart
                MobileManager.instance().pmAppDocumentCache = null;
                // Reached only after every earlier step reported success.
                restartTaskCallback.onComplete(true, null);
            }
        };
        // the steps of the stop sequence, each callback starting the next one
        final RestartTaskCallback authCancelTaskCallback = new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                if (success) {
                    // With no extra workflow configured, the final step runs directly. Otherwise
                    // the workflow is handed the final step and decides when to call it.
                    if (IxnozoMobileConfiguration.additionalBootRestartWorkflow == null) {
                        additionalBootWorkflowCallback.taskComplete();
                    } else {
                    	IxnozoMobileConfiguration.additionalBootRestartWorkflow.performTask(additionalBootWorkflowCallback);
                    }
                } else {
                	IxnozoSDKLogger.error(this, "RestartTaskCallback:authCancelTaskCallback responded with an error: " + message);                    
                    sendResponse(serviceSession, 500, message);
                }
            }
        };
        final RestartTaskCallback authLogoutCallback = new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                if (success) {
                    // This callback runs after cancelAuth succeeds and moves on to logout.
                    logout(authCancelTaskCallback);
                } else {
                	IxnozoSDKLogger.error(this, "RestartTaskCallback:authLogoutCallback responded with an error: " + message);
                    sendResponse(serviceSession, 500, message);
                }
            }
        };
        final RestartTaskCallback closeDBTaskCallback = new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                if (success) {
                    // Runs after the database close succeeds and moves on to cancelAuth.
                    cancelAuth(authLogoutCallback);
                } else {
                    IxnozoSDKLogger.error(this, "RestartTaskCallback:closeDBTaskCallback responded with an error: " + message);
                    sendResponse(serviceSession, 500, message);
                }
            }
        };
        final RestartTaskCallback showBlankViewTaskCallback = new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                if (success) {
                    // Runs after the blank view and moves on to closeDatabase.
                    closeDatabase(closeDBTaskCallback);
                } else {
                    IxnozoSDKLogger.error(this, "RestartTaskCallback:showBlankViewTaskCallback responded with an error: " + message);
                    sendResponse(serviceSession, 500, message);
                }
            }
        };
        final RestartTaskCallback notificationTaskCallback = new RestartTaskCallback() {
            @Override
            public void onComplete(final boolean success, final String message) {
                if (success) {
                    // The first callback in the chain, run once notifications are removed.
                    showBlankView(showBlankViewTaskCallback);
                } else {
                    IxnozoSDKLogger.error(this, "RestartTaskCallback:notificationTaskCallback responded with an error: " + message);
                    sendResponse(serviceSession, 500, message);
                }
            }
        };

        final MobileManager manager = MobileManager.instance();
        // The Stop completion event is posted here, before the first step below has run.
        manager.getNotificationSender().postNotification(StagedAppLifeCycleEvent.makeEventComplete(AppLifeCycleEnum.Stop));
        // Starts the chain; everything after this line happens inside callbacks.
        removeNotifications(notificationTaskCallback);
    }

    /**
     * Sends DELETE to the auth endpoint through the router and continues only on status 200; any
     * other status passes the response body on as the error. A malformed URL, or a runtime
     * exception while building or routing the request, reports failure immediately with the
     * exception message.
     */
    private void cancelAuth(final RestartTaskCallback callback) {
        try {
            URLRequest req = new URLRequest(IxnozoConstants.Services.baseURL() + "/auth", "DELETE");
            PMAPIResponseHandler rh = new PMAPIResponseHandler() {
                @Override
                public void responseReturn(URLResponse response) {

                }

                @Override
                public void requestComplete(URLResponse response) {
                    IxnozoSDKLogger.trace("BootService: restart: cancel auth request complete: " + response.statusCode());
                    if (response.statusCode() == 200) {
                        callback.onComplete(true, null);
                    } else {
                    	IxnozoSDKLogger.error(this, "cancelAuth:PMAPIResponseHandler responded with status code: " + response.statusCode() + ", and response: " + response.body());
                    	callback.onComplete(false, response.body());
                    }
                }
            };
            ServiceSession authLogoutsession = new ServiceSession(req, rh);
            requestRouter.processRequest(authLogoutsession);
        } catch (MalformedURLException ex) {
            IxnozoSDKLogger.error(this, "BootService:MalformedURLException auth logout error", ex);
            callback.onComplete(false, ex.getMessage());
        } catch (RuntimeException e) {
        	IxnozoSDKLogger.error(this, "BootService:RuntimeException auth logout error", e);
            callback.onComplete(false, e.getMessage());
        }
    }

    /**
     * Posts to the logout endpoint, then reports success right away without waiting for the
     * response, whose status is only traced. Only a malformed URL can stop the chain at this step.
     */
    private void logout(final RestartTaskCallback callback) {
        URLRequest req;
        try {
            req = new URLRequest(IxnozoConstants.Services.baseURL() + "/auth/logout", RequestMethod.POST);
        } catch (MalformedURLException ex) {
        	IxnozoSDKLogger.error(this, "logout:MalformedURLException auth logout uri.", ex);
            callback.onComplete(false, ex.getMessage());
            return;
        }
        PMAPIResponseHandler rh = new PMAPIResponseHandler() {
            @Override
            public void responseReturn(URLResponse response) {

            }

            @Override
            public void requestComplete(URLResponse response) {
                IxnozoSDKLogger.trace("BootService: restart: logout out: " + response.statusCode());
                // for now not doing anything with return from this.
            }
        };
        ServiceSession authLogoutsession = new ServiceSession(req, rh);
        requestRouter.processRequest(authLogoutsession);
        callback.onComplete(true, null);
    }

    /**
     * Posts to the database close endpoint. Status 200 continues the chain; any other status fails
     * it with the response body.
     */
    private void closeDatabase(final RestartTaskCallback closeDBTaskCallback) {
        try {
            URLRequest req = new URLRequest(IxnozoConstants.Services.baseURL() + "/db/close", "POST");
            PMAPIResponseHandler closeDBResponseHandler = new PMAPIResponseHandler() {
                @Override
                public void responseReturn(URLResponse response) {

                }

                @Override
                public void requestComplete(URLResponse response) {
                    IxnozoSDKLogger.trace("BootService: restart: close database completed: " + response.statusCode());
                    if (response.statusCode() == 200) {
                        closeDBTaskCallback.onComplete(true, null);
                    } else {
                    	closeDBTaskCallback.onComplete(false, response.body());
                    	IxnozoSDKLogger.error(this, "closeDatabase:PMAPIResponseHandler responded with status code: " 
                    			+ response.statusCode() + ", and response: " + response.body());
                    }
                }
            };
            ServiceSession serviceSession = new ServiceSession(req, closeDBResponseHandler);
            requestRouter.processRequest(serviceSession);
        } catch (MalformedURLException ex) {
            IxnozoSDKLogger.error("BootService:MalformedURLException Unable to close database: " + ex.getMessage());
            closeDBTaskCallback.onComplete(false, ex.getMessage());
        }catch(RuntimeException e){
            IxnozoSDKLogger.error("BootService:RuntimeException Unable to close database: " + e.getMessage());
            closeDBTaskCallback.onComplete(false, e.getMessage());
        }
    }

    private void showBlankView(final RestartTaskCallback callback) {
        // Loads a blank page into the platform's view. It completes synchronously and always
        // reports success.
        getPlatform().loadURL("about:blank");
        callback.onComplete(true, null);
    }

    /**
     * Deletes the registered notification events. Status 200 continues the chain, any other status
     * fails it with the body, and URL or runtime errors fail it with the exception's localized
     * message.
     */
    private void removeNotifications(final RestartTaskCallback restartTaskCallback) {
        IxnozoSDKLogger.trace("BootService: BootRestart : removing notifications... ");
        try {
            URLRequest req = new URLRequest(IxnozoConstants.Services.baseURL() + "/notify/events", "DELETE");
            PMAPIResponseHandler responseHandler = new PMAPIResponseHandler() {
                @Override
                public void responseReturn(URLResponse response) {

                }

                @Override
                public void requestComplete(URLResponse response) {
                    IxnozoSDKLogger.trace("BootService: BootRestart : notifications removed: " + response.statusCode());
                    if (response.statusCode() == 200) {
                        restartTaskCallback.onComplete(true, null);
                    } else {
                        IxnozoSDKLogger.error(this, "removeNotifications:PMAPIResponseHandler responded with status code: "
                                + response.statusCode() + ", and response: " + response.body());
                        restartTaskCallback.onComplete(false, response.body());
                    }
                }
            };
            ServiceSession session = new ServiceSession(req, responseHandler);
            requestRouter.processRequest(session);
            return;
        } catch (MalformedURLException ex) {
            IxnozoSDKLogger.error("BootService:MalformedURLException Registration of base services responded with: " + ex.getMessage());
            restartTaskCallback.onComplete(false, ex.getLocalizedMessage());
        }catch(RuntimeException e){
            IxnozoSDKLogger.error("BootService:RuntimeException Registration of base services responded with: " + e.getMessage());
            restartTaskCallback.onComplete(false, e.getLocalizedMessage());
        }
    }

    /**
     * Registration failure is the only early exit that answers 500 directly; from there on the
     * boot continues inside the auth callback.
     */
    private void startBootSequence(final ServiceSession serviceSession) {

        try{
            // Core services are registered first, then the configured extras. A null core set
            // throws here and ends the boot with 500.
            registerCoreServices(coreServicesList);
            registerCustomServices(IxnozoMobileConfiguration.additionalBootServicesToRegister);
            IxnozoSDKLogger.debug("BootService: boot: registered services count:--> "+requestRouter.serviceCount());
        } catch (InternalServerErrorException e) {
            IxnozoSDKLogger.error("BootService: Registration of base services responded with: " + e.getMessage());
            sendResponse(serviceSession, 500, "Unable to register core services: " + e.getLocalizedMessage());
            return;
        }
        // Configuration is loaded after registration and before the auth request.
        readConfigurations();

        // Another boot's auth request is still in flight. This boot waits half a second, then
        // answers 403 without touching the pending request.
        if (pendingAuthRequest != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendResponse(serviceSession, 403, "Authentication was cancelled.");
            return;
        }

        try {
            // Stored in the static field before routing, so a boot started while this auth call is
            // pending sees it and is refused.
            pendingAuthRequest = new ServiceSession(new URLRequest(IxnozoConstants.Services.baseURL() + "/auth", "POST"), new URLResponse(), new PMAPIResponseHandler() {
                @Override
                public void responseReturn(final URLResponse urlResponse) {
                    IxnozoSDKLogger.trace("BootService: UserAuth responded with: " + urlResponse.statusCode() + " : " + urlResponse.body());
                }

                @Override
                public void requestComplete(URLResponse urlResponse) {
                	try {
                		handleResponse(urlResponse);
                	} finally {
                		// Cleared in finally so that an exception inside handleResponse still
                		// frees the slot for the next boot.
                		pendingAuthRequest = null;
                	}
                }

                private void handleResponse(URLResponse urlResponse) {
                    BootService.this.state = BootState.INITIALIZING;
                    // check the connection state before continuing the boot
                    IxnozoSDKLogger.trace("BootService: startBootSequence about to call ConnectionManager().getConnectionStatus()");
                    // A 403 from auth ends the boot as cancelled. Other statuses, including
                    // errors, fall through to the connectivity check rather than failing here.
                    if(urlResponse.statusCode() == 403){
                        sendResponse(serviceSession, 403, "Authentication was cancelled.");
                    }else if (getPlatform().connectionManager() == null) {
                        sendResponse(serviceSession, 500, "Server cannot be reached.");
                    } else {
                        getPlatform().connectionManager().getConnectionStatus(new ConnectivityCallBack() {

                            @Override
                            public void connectivityStatus(final Set<ReachabilityStatus> status) {
                                // Authenticated is tested first, so a status set containing both
                                // Authenticated and OfflineAuthenticated takes the online path,
                                // which also replicates.
                                if (status.contains(ReachabilityStatus.Authenticated)) {
                                	IxnozoSDKLogger.trace("BootService: UserAuth request completed as Authenticated online.");
                                    bootWheAuthenticatedOnline(serviceSession);
                                } else if (status.contains(ReachabilityStatus.OfflineAuthenticated)) {
                                	IxnozoSDKLogger.trace("BootService: UserAuth request completed as Authenticated offline.");
                                    bootWhenAuthenticatedOffline(serviceSession);
                                } else {
                                	IxnozoSDKLogger.trace("BootService: After UserAuth request connectivityStatus is :" + status);
                                    // Any other set, for example an empty one, ends the boot with
                                    // 403.
                                    sendResponse(serviceSession, 403, "There is no connection to backend! Check your internet connection.");
                                }
                            }
                        });
                    }
                }
            });
            requestRouter.processRequest(pendingAuthRequest);
            // Posted right after the auth request is routed, so it does not wait for
            // authentication or any later step.
            MobileManager.instance().getNotificationSender()
                    .postNotification(StagedAppLifeCycleEvent.makeEventComplete(AppLifeCycleEnum.Start));
        } catch (Exception e) {
            IxnozoSDKLogger.error(BootService.class.getName(), e.getLocalizedMessage());
            // Cleared so that this failure does not leave later boots being refused.
            pendingAuthRequest = null;
            sendResponse(serviceSession, 500, "boot service got error." + e.getLocalizedMessage());
        }
    }

    private void bootWheAuthenticatedOnline(final ServiceSession serviceSession) {
        setupDatabase(serviceSession, true);
    }

    private void bootWhenAuthenticatedOffline(final ServiceSession serviceSession) {
        setupDatabase(serviceSession, false);
    }

    private void setupDatabase(final ServiceSession serviceSession, final boolean isAuthenticatedOnline) {
        setupDatabaseAndBeginReplication(serviceSession, isAuthenticatedOnline);
    }

    private void readConfigurations() {
        IxnozoSDKLogger.trace("BootService: reading configuration...");
        IxnozoMobileConfiguration.loadConfiguration();
    }

    /**
     * setupManager must succeed first. When a hybrid UI database is enabled and named, it is
     * created before the default database; after that, online boots replicate and offline boots
     * launch directly.
     */
    private void setupDatabaseAndBeginReplication(final ServiceSession serviceSession, final boolean isAuthenticatedOnline) {

        dbServiceHelper.setupManager(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                if (success) {
                    if(IxnozoMobileConfiguration.isHybridUIDBEnabled && IxnozoMobileConfiguration.defaultHybridUIDatabaseName != null){
                        createHybridUIDatabase(serviceSession, isAuthenticatedOnline);
                    } else{
                        createDefaultDatabase(serviceSession, isAuthenticatedOnline);
                    }
                } else {
                    IxnozoSDKLogger.error(this, "setupDatabaseAndBeginReplication:setupManager error.");
                    // Any setup failure ends the boot with 500, using the failure's text as the
                    // body.
                    sendResponse(serviceSession, 500, DBTaskFailure.toString(failure));
                }
            }
        });
    }

    private void createHybridUIDatabase(final ServiceSession serviceSession, final boolean isAuthenticatedOnline){
        final DBManager manager = IxnozoCouchbaseManager.defaultInstance();
        // If the hybrid database cannot be created, the boot ends with 500 and the default
        // database is never created.
        manager.createDatabase(IxnozoMobileConfiguration.defaultHybridUIDatabaseName, false, new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                if (success) {
                    try {
                        createDefaultDatabase(serviceSession, isAuthenticatedOnline);
                    } catch (Exception ex) {
                        IxnozoSDKLogger.error(this, "createDefaultDatabase:createDatabase error.", ex);
                        sendResponse(serviceSession, 500, "Database error" + ex.getLocalizedMessage());
                    }
                } else {
                    IxnozoSDKLogger.error(this, "createDefaultDatabase:success is false.");
                    sendResponse(serviceSession, 500, DBTaskFailure.toString(failure));
                }
            }
        });
    }

    private void createDefaultDatabase(final ServiceSession serviceSession, final boolean isAuthenticatedOnline) {
        final DBManager manager = IxnozoCouchbaseManager.defaultInstance();
        manager.createDatabase(IxnozoMobileConfiguration.defaultDatabaseName, true, new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                if (success) {
                    // Only an online boot replicates; an offline boot goes straight to the app
                    // document.
                    if (isAuthenticatedOnline) {
                        try {
                            startCBReplication(serviceSession);
                        } catch (Exception ex) {
                            IxnozoSDKLogger.error(this, "createDefaultDatabase:createDatabase error.", ex);
                            sendResponse(serviceSession, 500, "Database error" + ex.getLocalizedMessage());
                        }
                    } else {
                        launchMainWebApp(serviceSession);
                    }
                } else {
                    IxnozoSDKLogger.error(this, "createDefaultDatabase:success is false.");
                    sendResponse(serviceSession, 500, DBTaskFailure.toString(failure));
                }
            }
        });
    }

    /**
     * With the hybrid database, replication runs only when updates are allowed; otherwise the web
     * app launches at once. Without it, the router is asked for the replication status: a non-200
     * answer starts the initial replication and waits for it, while 200 launches at once.
     */
    private void startCBReplication(final ServiceSession serviceSession) throws MalformedURLException {
    	IxnozoSDKLogger.trace("BootService: asking for CB replication to start, checking replication current status...");
    	if(IxnozoMobileConfiguration.isHybridUIDBEnabled && IxnozoMobileConfiguration.defaultHybridUIDatabaseName != null){
    		if(IxnozoMobileConfiguration.isHybridUIUpdatesAllowed){
    			IxnozoSDKLogger.trace(this, "hybrid enabled with updates on (pull replication on).");
    			waitForInitialReplicationComplete(serviceSession);
    		}else{
    			IxnozoSDKLogger.trace(this, "hybrid enabled without updates (no replication).");
    			launchMainWebApp(serviceSession);
    		}
        } else {
        	IxnozoSDKLogger.trace(this, "Default DB case.");
        	final URLRequest getReplicationStatusRequest = new URLRequest(IxnozoConstants.Services.baseURL() + "/db/~/replication", "GET");
            final ServiceSession replicationCheckSession = new ServiceSession(getReplicationStatusRequest, new URLResponse(),
                    new PMAPIResponseHandler() {
                        @Override
                        public void responseReturn(final URLResponse urlResponse) {
                        }

                        @Override
                        public void requestComplete(final URLResponse urlResponse) {
                            // Any non-200 status, for example 404, is read as replication never
                            // having run.
                            if (urlResponse.statusCode() != 200) {
                                IxnozoSDKLogger.trace("BootService: Replication never started, starting it now...");
                                waitForInitialReplicationComplete(serviceSession);
                            } else {
                                try {
                                    IxnozoSDKLogger.trace("BootService: Replication is in completed state. Launching webapp.");
                                    launchMainWebApp(serviceSession);
                                } catch (Exception ex) {
                                    IxnozoSDKLogger.error(this, "startCBReplication:launchMainWebApp error.", ex);
                                    sendResponse(serviceSession, 500, "Unable to launch webapp" + ex.getLocalizedMessage());
                                }
                            }
                        }
                    });
            requestRouter.processRequest(replicationCheckSession);
        }
    }

    protected void waitForInitialReplicationComplete(final ServiceSession serviceSession) {
        IxnozoSDKLogger.trace(this, "Setting up the replication call and will wait for its completion.");
        // The wait-state display is optional. With no window view, replication still runs, just
        // without progress text.
        final WindowView windowView = getPlatform().windowView();
        if(windowView != null){
            final String localizedString = i18nHandler.getLocalizedString("bootService.Syncing");
            windowView.updateWaitState(new WaitStateModel(WaitState.Waiting, localizedString));
        }

        // The launch waits for this callback. On failure the boot ends with 500 and the failure
        // text.
        dbServiceHelper.setupReplication(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                if (success) {
                    IxnozoSDKLogger.trace(this, "initial replication completed.");
                    if(windowView != null){
                        final String localizedFinishedString = i18nHandler.getLocalizedString("bootService.Finished");
                        windowView.updateWaitState(new WaitStateModel(WaitState.NotWaiting, localizedFinishedString));
                    }
                    try {
                        launchMainWebApp(serviceSession);
                    } catch (Exception ex) {
                        IxnozoSDKLogger.error(this, "waitForInitialReplicationComplete:launchMainWebApp error.", ex);
                        sendResponse(serviceSession, 500, "Unable to launch webapp" + ex.getMessage());
                    }
                } else {
                    IxnozoSDKLogger.trace("BootService: CB initial replication invalid status: " + DBTaskFailure.toString(failure));
                    sendResponse(serviceSession, 500, DBTaskFailure.toString(failure));
                }
            }
        });
    }

    private void launchMainWebApp(final ServiceSession serviceSession) {
        IxnozoSDKLogger.trace("BootService: Launching main web app...");
        // The app document decides the path. A non-null "offline" entry triggers offline setup
        // first; otherwise the starter web app loads directly. If the document cannot be read, the
        // boot ends with 500.
        dbServiceHelper.getPMAppDocument(new DBTaskCompleteMapCallback() {
        	@Override
        	public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure failure) {
                if (!success) {
                	IxnozoSDKLogger.error("BootService:launchMainWebApp PM app document not found in db!");
                	sendResponse(serviceSession, 500, "Database errorUnable to find app document in db!");
                	return;
                }
                try {
                	// an offline app in the document is set up first, otherwise the starter is loaded directly
                	final String offlineDBName = (String) map.get("offline");
                	if (offlineDBName == null) {
                		IxnozoSDKLogger.trace("BootService: no offline app present.");
                		BootService.this.showStarterWebApp(serviceSession, map);
                	} else {
                		setupOfflineWebApp(serviceSession, map);
                	}
                } catch (Exception ex) {
                	IxnozoSDKLogger.error(this, "launchMainWebApp:getPMAppDocument error.", ex);
                    sendResponse(serviceSession, 500, "Unable to launch webapp" + ex.getMessage());
                }
        	}
        });
    }

    private void setupOfflineWebApp(final ServiceSession serviceSession, final Map<String, Object> appDocument)
			throws MalformedURLException {
		IxnozoSDKLogger.trace("BootService: Setting up offline app...");

		final URLRequest request = new URLRequest(IxnozoConstants.Services.baseURL() + "/auth/setup", "POST");
		 final ServiceSession session = new ServiceSession(request, new URLResponse(), new PMAPIResponseHandler() {
			@Override
			public void responseReturn(final URLResponse response) {
				// not doing anything with it yet
			}

			@Override
			public void requestComplete(final URLResponse response) {
				// A 302 is treated like 200, meaning setup was already done. Any other status, for
				// example 404, becomes the boot's own response status, and sendResponse then sets
				// the state to IDLE.
				if (response.statusCode() != 200 && response.statusCode() != 302) {
					IxnozoSDKLogger.error(this, "BootService: Not able to setup offline! status code: " + response.statusCode());
					sendResponse(serviceSession, response.statusCode(), "Unable to launch webappError setting up offline app...");
				} else {
					try {
						if (response.statusCode() == 302) {
							IxnozoSDKLogger.trace("BootService: Offline setup already complete, trying to load main webapp.");
						} else {
							IxnozoSDKLogger.trace("BootService: Offline setup completed, trying to load main webapp.");
						}
						BootService.this.showStarterWebApp(serviceSession, appDocument);
					} catch (Exception ex) {
						IxnozoSDKLogger.error(this, "setupOfflineWeb:showStarterWebApp error.", ex);
						sendResponse(serviceSession, 500, "Unable to launch webapp" + ex.getMessage());
					}
				}
			}
		});

		requestRouter.processRequest(session);
	}
    
    private void showStarterWebApp(final ServiceSession serviceSession, final Map<String, Object> appDocument) throws MalformedURLException {
        IxnozoSDKLogger.trace("BootService: loading main webapp...");
        
        // Without a "starter" entry there is no web app to show, so the boot ends with 500.
        final String starterName = (String) appDocument.get("starter");
        if (starterName == null) {
        	IxnozoSDKLogger.error("BootService: No starter app!");
        	sendResponse(serviceSession, 500, "Unable to launch webappInvalid starter webapp.");
        } else {
        // The starter name taken from the document is appended as the webapp query value.
        final URLRequest request = new URLRequest(IxnozoConstants.Services.baseURL() + "/window/pane?webapp=" + starterName,
                        "POST");
        final ServiceSession session = new ServiceSession(request, new URLResponse(), new PMAPIResponseHandler() {
            @Override
            public void responseReturn(final URLResponse response) {
                // not doing anything with it yet
            }

            @Override
            public void requestComplete(final URLResponse response) {
                if (response.statusCode() != 200) {
                	IxnozoSDKLogger.error("BootService: Window service unable to load webapp!: " + response.statusCode());
                    sendResponse(serviceSession, response.statusCode(), "Unable to load webapp.");
                } else {
                	IxnozoSDKLogger.trace("BootService: Window service says app is loaded and shown on main screen.");
                    // The only place where boot reports 200, which marks the state STARTED.
                    sendResponse(serviceSession, 200, null);
                }
            }
        });
        IxnozoSDKLogger.trace(this, "Asking Window Service to load the webApp: " + starterName);
        requestRouter.processRequest(session);
        IxnozoSDKLogger.trace(this, "Window Service finished loading webApp: " + starterName);
        }
    }

    /**
     * Each dot, at sign, hash or slash becomes one underscore; for example, "my.app@x#1/b" becomes
     * "my_app_x_1_b".
     */
    private String replaceInvalidPMAppCharacters(String appName) {
        // replaces characters not allowed in PM app names
        return appName.replaceAll("[.@#/]", "_");
    }

    private void registerCoreServices(final Set<Class> coreServicesList)
            throws InternalServerErrorException {
        if (coreServicesList == null) {
            IxnozoSDKLogger
                    .trace("BootService: About to throw an exception as no core services has been registered! Is dagger  module not getting used??");

            throw new InternalServerErrorException("Invalid core services list!");
        }
        IxnozoSDKLogger
                .trace("BootService: About to register core services: "+coreServicesList.size());
        // Services are registered in the set's iteration order.
        for (Class item : coreServicesList) {
            requestRouter.registerService(item);
        }
    }

    private void registerCustomServices(final List<Class> additionalBootServicesToRegister) {

        // A null list and an empty list both skip registration.
        if (additionalBootServicesToRegister == null || additionalBootServicesToRegister.size() < 1) {
            IxnozoSDKLogger
                    .trace("BootService: No additional services to register during boot.");
            return;
        }
        IxnozoSDKLogger
                .trace("BootService: About to register custom services count:" + additionalBootServicesToRegister.size());
        for (Class item : additionalBootServicesToRegister) {
            requestRouter.registerService(item);
        }
    }

    /**
     * Resets the state to IDLE and raises it to STARTED only for 200, so 403 and 500 both allow a
     * new start. The status is set and returned before the body, a null body sends no data, and
     * completeSession is always called last.
     */
    private void sendResponse(final ServiceSession serviceSession, final int status, final String respBody) {
        state = BootState.IDLE;
        if (status == 200) {
            state = BootState.STARTED;
        }
        serviceSession.response().setStatusCode(status);
        serviceSession.responseReturn(serviceSession.response());
        if (respBody != null) {
            serviceSession.dataReturn(respBody.getBytes());
        }
        IxnozoSDKLogger.trace("BootService: returning final response as: " + status);
        serviceSession.completeSession();
    }

    /**
     * Replaces the injected handler that supplies the localized Syncing and Finished wait-state
     * strings.
     */
    public void setI18nHandler(final I18nHandler i18nHandler)
    {
        this.i18nHandler = i18nHandler;
    }
    
    /**
     * All platform access in the boot and stop chains goes through this getter: loadURL, the
     * window view and the connection manager.
     */
    public Platform getPlatform() {
    	return platform;
    }
}
