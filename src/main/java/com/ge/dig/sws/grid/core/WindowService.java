package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.enums.WaitState;
import com.ge.dig.sws.grid.exceptions.BadRequestException;
import com.ge.dig.sws.grid.exceptions.InternalServerErrorException;
import com.ge.dig.sws.grid.exceptions.NotFoundException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.platform.WaitStateModel;
import com.ge.dig.sws.grid.platform.WindowView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * This class holds end points to interact with Window Service.
 * </p>
 */
@RequestMapping(value = "/window")
@UsesDaggerFactory
class WindowService {
    /**
     * These are read once, when the service is built. The database manager and window view may be
     * null if the platform has not provided them.
     */
    Platform platform = PlatformImpl.getInstance();
    WindowHandler windowHandler = new WindowHandler();
    DBManager dbManager = platform.getDbManager();
    WindowView windowView = platform.windowView();

    public WindowService() {
    }

    @RequestCompleteOnReturn
    @RequestMapping(value = "/pane", method = RequestMethod.POST)
    public void pane(@RequestParam(value = "webapp", location = ParamLocation.QUERY) String webApp)
            throws InternalServerErrorException, NotFoundException {
        IxnozoSDKLogger.trace("WindowService: received POST on pane.");
        IxnozoSDKLogger.trace("WindowService: webApp: " + webApp);

        // Without a database manager there is nothing to look the web app up in.
        if (dbManager == null) {
            // if we don't have a database manager to serve from, return error
            throw new InternalServerErrorException("Database manager has not been initialized before the pane service can be called");
        }

        // The request thread blocks until the web view has finished loading or an error has been
        // reported.
        WindowHandler.WindowStatusCode result = windowHandler.loadWebAppForAppId(webApp, platform, dbManager);
        if (result == WindowHandler.WindowStatusCode.Success) {
            IxnozoSDKLogger.trace(this, "webApp: " + webApp + " loaded!");
        }
        else {
            // PathToDocumentCouldNotBeDetermined keeps this default message. Every non-success
            // result is reported as NotFoundException.
            String errorMsg = "Path to web app could not be determined";
            if (result == WindowHandler.WindowStatusCode.DocumentRetrievalError) {
                errorMsg = "An error occurred while trying to retrieve the web app document";
            }
            throw new NotFoundException(errorMsg);
        }
    }

    /**
     * <p>
     * Shows the serious error page.
     * </p>
     * 
     * @param e the error message to show.
     * @param route an optional route.
     * @param method an optional HTTP method; requires a route.
     * @throws BadRequestException if a method is given without a route.
     * @throws InternalServerErrorException if the page could not be shown.
     */
    @RequestCompleteOnReturn
    @RequestMapping(value = "/showseriouserrorpage", method = RequestMethod.POST)
    public void showSeriousErrorPage(@RequestParam(value = "e", required = false) String e,
                                     @RequestParam(value = "route", required = false) String route,
                                     @RequestParam(value = "method", required = false) String method)
            throws BadRequestException, InternalServerErrorException {
        // A route without a method is accepted, but a method needs a route to apply to.
        if (method != null && route == null) {
            throw new BadRequestException("You must provide a route if you provide a method");
        }

        try {
            windowHandler.showSeriousErrorPage(platform, e, route, method);
        }
        catch (Exception exception) {
            // Any failure, including an exception from the platform, is reported as an internal
            // server error.
            throw new InternalServerErrorException(exception);
        }
    }

    /**
     * <p>
     * Shows or hides the spinner.
     * </p>
     * 
     * @param state "on"/"true" to show, "off"/"false" to hide; defaults to "on".
     * @param msg the message shown with the spinner.
     * @throws BadRequestException if input data is not valid.
     */
    @RequestCompleteOnReturn
    @RequestMapping(value = "/spinner", method = RequestMethod.POST)
    public void spinnerControl(@RequestParam(value = "state", required = false) String state,
                               @RequestParam(value = "msg", required = false) String msg)
            throws BadRequestException {
        boolean spinnerOn;

        // A missing state means show the spinner.
        if (state == null) {
            state = "on";
        }
        // A missing message becomes empty text, so the view never receives a null message from
        // this endpoint.
        if (msg == null) {
            msg = "";
        }

        // Case-insensitive, so "On", "TRUE" and "off" are all accepted.
        if ("on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state)) {
            spinnerOn = true;
        } else if ("off".equalsIgnoreCase(state) || "false".equalsIgnoreCase(state)) {
            spinnerOn = false;
        } else {
            throw new BadRequestException("The spinner parameter must have a value of \"on\" or \"off\"");
        }

        if (spinnerOn) {
            windowHandler.showSpinner(windowView, msg);
        } else {
            windowHandler.hideSpinner(windowView, msg);
        }
    }

    /**
     * <p>
     * This method will return the current status of the spinner (show/hide) and the message displayed with it.
     * </p>
     * 
     * <pre>
     * <b>GET: /window/spinner</b>
     * 
     * The user must define the response property with a valid {@link ServiceSession} instance.
     * </pre>
     * 
     * @param theSession the object containing the service response.
     * @throws InternalServerErrorException if there is a problem.
     */
    @RequestCompleteOnReturn
    @RequestMapping(value = "/spinner", method = RequestMethod.GET)
    public void spinnerStatus(
            final ServiceSession theSession)
            throws InternalServerErrorException {
        WindowView lWindowView = this.windowView;

        if (lWindowView == null) {
            throw new InternalServerErrorException("Window view not set!!!");
        }
        final WaitStateModel waitStateModel = lWindowView.waitState();
        if (waitStateModel == null) {
            throw new InternalServerErrorException("WindowView returned an invalid WaitStateModel");
        }

        Map<String, String> responsePayload = new HashMap<String, String>() {{
            // Any wait state other than Waiting is reported as "off".
            put("state", waitStateModel.waitState == WaitState.Waiting ? "on" : "off");
            put("msg", waitStateModel.message);
        }};

        theSession.response().setBodyAsJson(new JSONObject(responsePayload));
    }
}
