/*
 * Signs a user in through two paths and reports the outcome through callbacks and listener events.
 * Online login shows a server login page through the AuthHandler, waits for a redirect that starts
 * with the grant prefix, and then loads user info from secure storage or the server. Offline login
 * restores the last cached user JSON, downloads a local offline app and shows it with a one-time
 * token; the page then calls verifyCredential, createCredential or changeCredential with that
 * token. Several pieces of state are shared across these paths: isAuthenticationUIShowing blocks
 * overlapping flows, postAuthenticationCallback is consumed once by dismissAuthenticationUI, and
 * the token and expected-command pair lives from showing a page until resetStateElements.
 * Collaborators come from constructor arguments, or else from the injected Platform.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineMode;
import com.ge.dig.sws.grid.core.notifications.AuthenticatedNotification;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.NotificationSender;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.util.FileUtil;
import com.ge.dig.sws.grid.util.PWDEncryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class LegacyAuthentication extends OfflineAuthenticator implements PMOnlineAuthentication,OfflineAuthenticationInterface, SecureOfflineCredentialReceiver, BrowserAuthentication {
    /**
     * Name of the file in the context's files directory that holds the last user-info JSON.
     * cacheUserInfo writes it after each online lookup, and getCachedUserInfo reads it back for
     * offline login.
     */
    private static final String LAST_AUTH_USER_CACHE = "lastAuthUserCache.json";
    /**
     * Query parameter names for offline page URLs. showOfflineAuthenticationPage appends the token
     * key and the user key, each followed by its value.
     */
    static final String OfflineAuthUserQueryKey = "u";
    static final String OfflineAuthTokenQueryKey = "t";
    static final String OfflineAuthPassQueryKey = "p";
    static final String OfflineAuthOriginalPassQueryKey = "o";

    /**
     * Command strings an offline page may perform. Setup and update are also passed as commandType
     * to showOfflineAuthenticationPage, while its "main" command maps to OfflineAuthenticate when
     * the expected command is recorded.
     */
    static final class AuthCommand {
        static final String OfflineAuthenticate = "authenticate";
        static final String OfflineSetup = "setup";
        static final String OfflineUpdate = "update";
    }

    /**
     * Receives the result of getUserInfo: true once a UserSession has been built from secure
     * storage or from the server response, false otherwise.
     */
    interface BooleanTaskComplete {
        void onComplete(Boolean success);
    }

    /**
     * Receives the outcome of one authentication UI session. It is stored in
     * postAuthenticationCallback, and dismissAuthenticationUI fires it at most once.
     */
    interface AuthenticationCompleteCallback {
        void onComplete(boolean authSuccess);
    }

    /**
     * A random UUID issued each time an offline page is shown. tokenAndCommandAreValid compares
     * the caller's token against it, so credential calls only succeed for the page currently on
     * screen. While it is null, every check fails.
     */
    private String offlineAuthenticationToken;
    /**
     * The command the currently shown offline page may perform. verifyCredential, changeCredential
     * and createCredential pass this same field as the command, so their check depends on the
     * token and on this field being non-null.
     */
    private String offlineAuthenticationExpectedCommand;
    /**
     * One-shot callback for the UI now showing. It is set by showAuthenticationUI and cleared by
     * callPostAuthenticationCallback before it runs.
     */
    private AuthenticationCompleteCallback postAuthenticationCallback;
    /**
     * True from showAuthenticationUI until dismissAuthenticationUI. While it is set, authenticate
     * and setupOrUpdateOfflineAuthentication refuse to start with InvalidState, and
     * cancelAuthentication dismisses the UI.
     */
    private Boolean isAuthenticationUIShowing = false;
    /**
     * Callbacks queued by cancelAuthentication while UI was showing. completeDeletes drains them
     * with Success once an offline login finishes.
     */
    private List<LegacyAuthenticationTaskComplete> deletionRequests = new ArrayList<>();
    /**
     * Set true by validateOfflineCredentials on a password match, and set from the page result
     * when an offline login finishes. logout clears it when the connection set includes
     * OfflineAuthenticated. authenticate() reads it to choose the response type.
     */
    private Boolean isOfflineAuthenticated = false;
    /**
     * Listeners that receive AuthenticationResponse events. notifyListeners iterates over a copy
     * of this list.
     */
    private List<AuthenticationResponseListener> responseListeners = new ArrayList<>();
    /**
     * The field initializer supplies the PlatformImpl singleton before any constructor body runs,
     * so the constructors can use it. The inject adapter's injectMembers then overwrites it with
     * the bound Platform.
     */
    @Inject
    Platform platform = PlatformImpl.getInstance();

    /**
     * Each of these may be null. getContext, getCookieStorage and getConnectionManager fall back
     * to platform; authHandler and notificationSender have no fallback.
     */
    private NotificationSender notificationSender;
    private AuthHandler authHandler;
    private IxnozoConnectionManager connectionManager;
    private PlatformContext context;
    private CookieStorage cookieStorage;

    /**
     * notificationSender is read from platform here, which is the field initializer's value,
     * before any later field injection replaces platform.
     */
    public LegacyAuthentication(AuthHandler authHandler)  {
        setAuthHandler(authHandler);
        notificationSender = platform.getNotificationSender();
    }

    /**
     * Explicit collaborators take priority over platform in the getters whenever they are
     * non-null.
     */
    public LegacyAuthentication(AuthHandler authHandler, IxnozoConnectionManager connectionManager, PlatformContext context, CookieStorage cookieStorage, NotificationSender notificationSender) {
        this.authHandler = authHandler;
        this.connectionManager = connectionManager;
        this.context = context;
        this.cookieStorage = cookieStorage;
        this.notificationSender = notificationSender;
        deletionRequests = new ArrayList<>();
    }

    /**
     * Drops all collaborator references and any pending post-auth callback. Afterwards the
     * context, cookie and connection lookups fall back to platform, but authHandler and
     * notificationSender stay null until they are set again.
     */
    public void cleanup() {
        authHandler = null;
        connectionManager = null;
        context = null;
        cookieStorage = null;
        notificationSender = null;
        postAuthenticationCallback = null;
    }

    /**
     * Constructor used by the inject adapter's get(). It starts without an AuthHandler, so
     * setAuthHandler must be called before any flow reaches showAuthenticationUI or
     * dismissAuthenticationUI.
     */
    LegacyAuthentication() {
        this(null);
    }

    /**
     * Sets the instance of AuthHandler that will be used to present the authentication UI when necessary.
     * @param authHandler  The AuthHandler that will be used to present the UI when necessary.
     */
    void setAuthHandler(AuthHandler authHandler){
        this.authHandler= authHandler;
    }

    /**
     * Gets the instance of AuthHandler that is be used to present the authentication UI when necessary.
     */
    AuthHandler getAuthHandler(){
        return this.authHandler;
    }

    @Override
    public Boolean isAuthenticatedOffline(){
        return this.isOfflineAuthenticated;
    }


    /**
     * Refuses with InvalidState while UI is showing. Otherwise it asks the connection manager for
     * the current reachability set and branches: Authenticated completes Success without UI,
     * Online goes to loginOnline, and anything else goes to loginOffline. Authenticated is checked
     * first, so an already signed-in user never sees a page.
     */
    void authenticate(final LegacyAuthenticationTaskComplete callback){
        if(this.isAuthenticationUIShowing){
            IxnozoSDKLogger.trace(getClass().getName(), "LegacyAuthenticationInterface is already in progress");
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.InvalidState, "LegacyAuthenticationInterface is already in progress");
        }else {
            getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
                @Override
                public void connectivityStatus(Set<ReachabilityStatus> connections) {
                    IxnozoSDKLogger.trace(this, "Authenticating: Connectivity Status: " + connections.toString());
                    if (connections.contains(ReachabilityStatus.Authenticated)) {
                        IxnozoSDKLogger.trace("UserAuthService: " + "Request to authenticate when already authenticated.");
                        callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "Request to authenticate when already authenticated.");
                    } else if (connections.contains(ReachabilityStatus.Online)) {
                        IxnozoSDKLogger.trace(getClass().getName(), "Authenticating online");
                        loginOnline(callback);
                    } else {
                        IxnozoSDKLogger.trace(getClass().getName(), "Authenticating offline");
                        loginOffline(callback);
                    }
                }
            });
        }
    }

    /**
     * Returns the UI flag, which covers offline pages as well as online login pages.
     */
    @Override
    public boolean isAuthenticationInProgress() {
        return isAuthenticationUIShowing;
    }

    /**
     * True only when a user session exists and offline.properties holds an entry for its user
     * name.
     */
    @Override
    public boolean isOfflineUserSetup() {
        UserSession userSession = UserSessionManager.sharedInstance().getUserSession();
        return userSession != null && hasStoredPassword(userSession.getUserName());
    }


    /**
     * If the URL starts with the grant prefix, authenticationComplete dismisses the UI with
     * success, which fires the pending post-auth callback. The return value tells the caller
     * whether the URL was a grant.
     */
    @Override
    public boolean receiveRedirect(URL redirectedURL) {
        String urlStirng = redirectedURL.toString();
        Boolean isGrant = authHandlerUrlIsAuthenticateRedirect(urlStirng);
        if (isGrant) {
            authenticationComplete(urlStirng);
        }
        return isGrant;
    }

    /**
     * Public form of authenticate. It maps the result's status code to an AuthenticationStatus and
     * broadcasts it. The offline flag is read when the result arrives, so a success from offline
     * login yields an OfflineAuthenticationResponse in Authenticate mode.
     */
    @Override
    public void authenticate() {
        authenticate(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(CompletionResult result, String message) {
                AuthenticationStatus status = statusCodeToAuthStatus(result);
                AuthenticationResponse response;
                if (isAuthenticatedOffline()) {
                    response = new OfflineAuthenticationResponse(status, message, OfflineMode.Authenticate);
                } else {
                    response = new AuthenticationResponse(status, message);
                }

                notifyListeners(response);
            }
        });
    }

    /**
     * Broadcasts an OfflineAuthenticationResponse in Setup mode, including when setup was skipped
     * because a password is already stored.
     */
    @Override
    public void setupCredential() {
        setupOfflineAuthentication(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(CompletionResult result, String message) {
                AuthenticationStatus status = statusCodeToAuthStatus(result);
                OfflineAuthenticationResponse response = new OfflineAuthenticationResponse(status,message, OfflineMode.Setup);
                notifyListeners(response);
            }
        });
    }

    /**
     * Broadcasts an OfflineAuthenticationResponse in Update mode. No pre-check runs here;
     * showOfflineAuthenticationPage rejects an update when no password is stored.
     */
    @Override
    public void changeCredential() {
        updateOfflineAuthentication(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(CompletionResult result, String message) {
                AuthenticationStatus status = statusCodeToAuthStatus(result);
                OfflineAuthenticationResponse response = new OfflineAuthenticationResponse(status,message, OfflineMode.Update);
                notifyListeners(response);
            }
        });
    }

    /**
     * Listeners receive a canceled status whatever result the inner call reports; only the message
     * is passed through.
     */
    @Override
    public void cancelAuthentication() {
        cancelAuthentication(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(CompletionResult result, String message) {
                notifyListeners(new AuthenticationResponse(AuthenticationStatus.canceled, message));
            }
        });
    }

    /**
     * Blocking bridge for the offline page. validateOfflineCredentials invokes the listener before
     * it returns, so waitForResult normally finds the latch already released. The call returns
     * true only when the result is Success, which also means the UI was dismissed with success.
     */
    @Override
    public boolean verifyCredential(String token, String password) {

        SynchronousLegacyAuthenticationTaskComplete completeListener = new SynchronousLegacyAuthenticationTaskComplete();

        validateOfflineCredentials(password, token, offlineAuthenticationExpectedCommand, completeListener);

        return completeListener.waitForResult() == LegacyAuthenticationTaskComplete.CompletionResult.Success;

    }

    /**
     * Same blocking pattern as verifyCredential. The token must match the shown page, and the
     * stored password changes only if oldPassword validates.
     */
    @Override
    public boolean changeCredential(String token, String newPassword, String oldPassword) {
        SynchronousLegacyAuthenticationTaskComplete completeListener = new SynchronousLegacyAuthenticationTaskComplete();

        updateOfflineCredentials(newPassword, oldPassword, token, offlineAuthenticationExpectedCommand, completeListener);

        return completeListener.waitForResult() == LegacyAuthenticationTaskComplete.CompletionResult.Success;
    }

    /**
     * Same blocking pattern as verifyCredential. It stores a new password for the current
     * session's user when the token matches the shown page.
     */
    @Override
    public boolean createCredential(String token, String password) {
        SynchronousLegacyAuthenticationTaskComplete completeListener = new SynchronousLegacyAuthenticationTaskComplete();

        setupOfflineCredentials(password, token, offlineAuthenticationExpectedCommand, completeListener);

        return completeListener.waitForResult() == LegacyAuthenticationTaskComplete.CompletionResult.Success;
    }

    /**
     * Converts a result by its status code from CompletionResult.getStatusCode: 200 or 201 gives
     * success, 400 gives configurationError, 404 gives canceled, and any other code gives failure.
     * For example, a result whose code is 404 becomes canceled.
     */
    private AuthenticationStatus statusCodeToAuthStatus(LegacyAuthenticationTaskComplete.CompletionResult result) {
        int httpStatusCode = result.getStatusCode();
        AuthenticationStatus status = AuthenticationStatus.failure;

        switch (httpStatusCode) {
            case 200:
            case 201:
                status = AuthenticationStatus.success;
                break;
            case 400:
                status = AuthenticationStatus.configurationError;
                break;
            case 404:
                status = AuthenticationStatus.canceled;
                break;

        }

        return status;
    }

    /**
     * If a session exists and its user already has a stored password, the callback completes with
     * SetupRequestedNotNeeded and no page is shown. With no session it continues, and the session
     * is read again later.
     */
    void setupOfflineAuthentication(LegacyAuthenticationTaskComplete callback){
        UserSession currentUser = UserSessionManager.sharedInstance().getUserSession();
        if (currentUser != null) {
            if (hasStoredPassword(currentUser.getUserName())) {
                String message = "Offline authentication already configured.";
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.SetupRequestedNotNeeded, message);
                return;
            }
        }

        setupOrUpdateOfflineAuthentication(AuthCommand.OfflineSetup, callback);
    }

    void updateOfflineAuthentication(LegacyAuthenticationTaskComplete callback){
        setupOrUpdateOfflineAuthentication(AuthCommand.OfflineUpdate, callback);
    }


    /**
     * Creates a new PWDEncryption each call over offline.properties in the files directory.
     * hasStoredPassword reads the same file.
     */
    PWDEncryption getPasswordManager(){
        return new PWDEncryption(new File(getContext().getFilesDir(), "offline.properties"));
    }

    /**
     * Checks the token and command before the password, so a stale page cannot probe passwords. On
     * a match it sets the offline flag, completes the callback, then dismisses the UI with
     * success, which queues the post-auth callback. A user session must exist, since the user name
     * is read from it.
     */
    void validateOfflineCredentials(String password, String userToken, String command, LegacyAuthenticationTaskComplete callback) {
        if(tokenAndCommandAreValid(userToken, command)){
            String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
            if(getPasswordManager().validatePassword(userName, password)){
                this.isOfflineAuthenticated = true;
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "User Authenticated offline");
                dismissAuthenticationUI(true);
            }else{
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.OfflineAuthenticationFailure, "User LegacyAuthenticationInterface failed");
            }
        }else{
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.TokenOrCommandMismatch, "Mismatch offline security state");
        }

    }

    /**
     * Unlike validation, this dismisses the UI before completing the callback. If the password
     * cannot be stored, the result is InvalidState and the page stays open.
     */
    void setupOfflineCredentials(String password, String token, String command, LegacyAuthenticationTaskComplete callback){
        if(tokenAndCommandAreValid(token, command)){
            String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
            if(getPasswordManager().storePassword(userName, password)){
                dismissAuthenticationUI(true);
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "Offline authentication configured");
            }else{
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.InvalidState, "Offline authentication configuration failed");
            }
        }else{
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.TokenOrCommandMismatch, "Mismatch offline security state");
        }

    }

    /**
     * A wrong old password or a failed update yields OfflineAuthenticationFailure and leaves the
     * page open.
     */
    void updateOfflineCredentials(String newPassword, String oldPassword, String token, String command, LegacyAuthenticationTaskComplete callback){
        if(tokenAndCommandAreValid(token, command)){
            String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
            if(getPasswordManager().updatePassword(userName, oldPassword, newPassword)){
                dismissAuthenticationUI(true);
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "Offline authentication configured update success");
            }else{
                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.OfflineAuthenticationFailure, "Offline authentication configuration update failed");
            }
        }else{
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.TokenOrCommandMismatch, "Mismatch offline security state");
        }
    }

    /**
     * While UI is showing, the callback is queued for completeDeletes and the UI is dismissed with
     * false, which fires the pending post-auth callback as a failure. In every case the callback
     * is then completed with Success and an empty message.
     */
    void cancelAuthentication(LegacyAuthenticationTaskComplete callback) {
        if(isAuthenticationUIShowing) {
            deletionRequests.add(callback);
            dismissAuthenticationUI(false);
        }
        callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "");
    }

    /**
     * Reports the UI flag through the callback instead of a return value.
     */
    void isAuthenticationInProcess(LegacyAuthenticationTaskComplete callback){
        if(isAuthenticationUIShowing){
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationInProgress, "");
        }else{
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationNotInProgress, "");
        }
    }

    /**
     * Fire-and-forget logout; its result is discarded.
     */
    @Override
    public void logout() {
        logout(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult completionResult, String message) {
            }
        });
    }

    /**
     * Session cookies are cleared before the connection check and again after the outcome is
     * known. The callback is completed only on the Authenticated path, after the logout POST
     * succeeds or fails. On success the connection manager's cache is cleared before the callback
     * runs.
     */
    void logout(final LegacyAuthenticationTaskComplete callback) {

        clearCookies();

        final IxnozoConnectionManager ixnozoConnectionManager = getConnectionManager();

        ixnozoConnectionManager.getConnectionStatus(new ConnectivityCallBack() {
            @Override
            public void connectivityStatus(Set<ReachabilityStatus> connections) {
                String serverUrl = IxnozoMobileConfiguration.getServerEndpoint();
                // Offline sign-in state is dropped independently of the online logout below, so a
                // user who is both offline-authenticated and Authenticated gets both cleared.
                if (connections.contains(ReachabilityStatus.OfflineAuthenticated)) {
                    isOfflineAuthenticated = false;
                }
                if(connections.contains(ReachabilityStatus.Authenticated)){
                    String logoutUrl = serverUrl + IxnozoMobileConfiguration.logoutURLPath;
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    OkHttpClient client = getOkHttpClient();
                    client.newCall(new Request.Builder()
                            .url(logoutUrl)
                            .post(RequestBody.create(JSON, ""))
                            .addHeader("Cache-Control", "no-cache")
                            .build()
                    ).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            clearCookies();
                            IxnozoSDKLogger.error(LegacyAuthentication.this, "Error received logging out", e);
                            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.LogoutFailure, "Error received logging out");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            clearCookies();
                            String info = "Logout successful response.toString(): " + response.toString();
                            // The response is closed once its text has been captured, so the
                            // connection is released before the cache is cleared.
                            response.close();
                            IxnozoSDKLogger.debug(LegacyAuthentication.this, info);

                            IxnozoSDKLogger.debug(LegacyAuthentication.this, "Clearing the cache");
                            ixnozoConnectionManager.clearCache();

                            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, info);
                        }
                    });
                }else {
                    clearCookies();
                }
            }
        }, false);

    }

    /**
     * The flag is cleared before the handler hides the UI and before the post-auth callback is
     * scheduled. This requires a non-null authHandler.
     */
    void dismissAuthenticationUI(boolean authSuccess){
        isAuthenticationUIShowing = false;
        authHandler.hideAuthenticationUI();
        callPostAuthenticationCallback(authSuccess);
    }

    /**
     * Reads the file line by line and joins the lines without separators before parsing, which is
     * fine for JSON. It returns null for a missing file, a read error or invalid JSON, and
     * loginOffline treats null as no cached user.
     */
    JSONObject getCachedUserInfo(){
        final String userCacheFile = LAST_AUTH_USER_CACHE;

        File dir = getContext().getFilesDir();
        File file = new File(dir, userCacheFile);

        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

            return new JSONObject(sb.toString());
        }
        catch (JSONException je) {
            IxnozoSDKLogger.error(this, "Invalid JSON, unable to read user cache.", je);
        } catch (FileNotFoundException fe) {
            IxnozoSDKLogger.error(this, "User cache file not found, unable to read user cache.", fe);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Unable to read user cache.", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    IxnozoSDKLogger.error(this, "Error closing user cache file.", e);
                }
            }
        }

        return null;
    }

    /**
     * Returns a new helper each call; no state is kept between offline page lookups.
     */
    DBServiceHelper getDBServiceHelper(){
        return new DBServiceHelperImpl();
    }

    /**
     * Builds a new client each call. Each host from MobileManager's map is pinned to its array of
     * pins, and cookies go through the JVM-wide default CookieHandler. Redirects are not followed,
     * and connect and read timeouts are 60000 ms each.
     */
    OkHttpClient getOkHttpClient() {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        Map<String, String[]> certificatesToPin = MobileManager.instance().getCertificatesToPin();
        for (Map.Entry<String, String[]> entry: certificatesToPin.entrySet()) {
            builder = builder.add(entry.getKey(), entry.getValue());
        }

        return new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .followRedirects(false)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .certificatePinner(builder.build())
                .build();
    }

    /**
     * Tries secure storage under "user_name" first. A successful read with a non-blank value
     * builds a small JSON holding that name under the session username key and "username", and
     * processes it with no network call. A failed read or a blank value falls back to
     * getUserInfoFromRemote.
     */
    void getUserInfo(final BooleanTaskComplete callback) {

        MobileManager.instance().getSecureStorage().retrieveData("user_name",
                (success, error, value) -> {

                    if (!success) {
                        IxnozoSDKLogger.error(this, "Error to read from SecureStorage: " + error);
                    }

                    if (success && StringUtils.isNotBlank(value)) {
                        IxnozoSDKLogger.info("User name is found in secure storage, use it");
                        String userName = value;
                        Map<String, String> keyValues = new HashMap<>();
                        keyValues.put(IxnozoMobileConfiguration.userSessionUsernameKey, userName);
                        keyValues.put("username", userName);
                        JSONObject jsonObject = new JSONObject(keyValues);

                        processUserInfo(jsonObject);

                        callback.onComplete(true);
                    } else {
                        IxnozoSDKLogger.info("There is no user name in secure storage, read from remote");
                        getUserInfoFromRemote(callback);
                    }
                });
    }

    /**
     * Requires a non-empty server endpoint and session path; otherwise the callback gets false
     * immediately. The session is requested with an empty JSON POST, and
     * processUserSessionResponse handles the reply on OkHttp's callback thread.
     */
    private void getUserInfoFromRemote(final BooleanTaskComplete callback) {
        String serverUrl = IxnozoMobileConfiguration.getServerEndpoint();
        String userSessionPath = IxnozoMobileConfiguration.userSessionURLPath;

        if (serverUrl == null || serverUrl.isEmpty() || userSessionPath == null || userSessionPath.isEmpty()) {
            IxnozoSDKLogger.error(this, "Server endpoint or UserSession url not configured.");
            callback.onComplete(false);
        } else {
            String urlString = serverUrl + userSessionPath;

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            Request.Builder requestBuilder = new Request.Builder()
                    .url(urlString)
                    .post(RequestBody.create(JSON, ""))
                    .addHeader("Cache-Control", "no-cache");

            OkHttpClient client = getOkHttpClient();
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    IxnozoSDKLogger.error(LegacyAuthentication.this, "Error received retrieving user session", e);

                    callback.onComplete(false);
                }

                @Override
                public void onResponse(final Call call, final Response response)
                        throws IOException {

                    processUserSessionResponse(response, callback);
                }
            });
        }
    }

    /**
     * Depends on the cache written by a previous online lookup. The default database and user
     * session are restored from it before the "main" offline page is shown. When the page closes,
     * the token state is reset and the offline flag takes the page result. The result is then
     * reported inside a connection-status query, and queued cancel callbacks are drained on both
     * outcomes.
     */
    void loginOffline(final LegacyAuthenticationTaskComplete callback){
        JSONObject userInfo = getCachedUserInfo();
        if(userInfo != null){
            updateDefaultDatabaseFromUserData(userInfo);

            UserSession userSession = new UserSession(userInfo);
            UserSessionManager.sharedInstance().setUserSession(userSession);

            String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
            showOfflineAuthenticationPage("main", userName, callback, new AuthenticationCompleteCallback() {
                @Override
                public void onComplete(boolean authSuccess) {
                    resetStateElements();
                    isOfflineAuthenticated = authSuccess;
                    getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
                        @Override
                        public void connectivityStatus(Set<ReachabilityStatus> connections) {
                            if (!authSuccess) {
                                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationCancelled, "Offline authentication was not completed");
                                completeDeletes();
                                return;
                            }
                            IxnozoSDKLogger.info(LegacyAuthentication.this, "Offline authentication completed successfully");

                            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "Offline authentication completed successfully");
                            notificationSender.postNotification(new AuthenticatedNotification(AuthStatus.AUTHENTICATED_OFFLINE));
                            completeDeletes();
                        }
                    });
                }
            });
        }else{
            IxnozoSDKLogger.debug(this, "Unable to authenticate offline: User data not stored.");
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.NoCachedUser, "Unable to authenticate offline: User data not stored.");
        }
    }

    /**
     * Login URL is the endpoint plus the login path. authSuccess is true only after a grant
     * redirect was seen; performAuthenticationCompleteWorkflow then confirms the result with the
     * connection manager before reporting success.
     */
    void loginOnline(final LegacyAuthenticationTaskComplete callback){
        final  String serverUrl = IxnozoMobileConfiguration.getServerEndpoint();
        final String loginPath = IxnozoMobileConfiguration.loginURLPath;
        if(serverUrl== null || serverUrl.isEmpty() || loginPath==null || loginPath.isEmpty()){
            IxnozoSDKLogger.error(getClass().getName(), "Server endpoint or login URL not configured");
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.ConfigurationError, "Server endpoint or login URL not configured");
        }else {
            String urlString = serverUrl + loginPath;

            showAuthenticationUI(urlString, new AuthenticationCompleteCallback() {
                @Override
                public void onComplete(boolean authSuccess) {
                    if (authSuccess) {
                        performAuthenticationCompleteWorkflow(callback);
                    } else {
                        callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationCancelled, "Not authenticated after authentication completed.");
                    }
                }
            });

        }
    }

    /**
     * A grant redirect alone is not enough: the connection manager must also report Authenticated.
     * User info must then load, and the callback completes before the AUTHENTICATED_ONLINE
     * notification is posted. Either failure gives AuthenticationEndedUnauthenticated.
     */
    void performAuthenticationCompleteWorkflow(final LegacyAuthenticationTaskComplete callback){
        getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
            @Override
            public void connectivityStatus(Set<ReachabilityStatus> connections) {
                if (connections.contains(ReachabilityStatus.Authenticated)) {

                    IxnozoSDKLogger.info(LegacyAuthentication.this, "Online authentication completed successfully");

                    getUserInfo(new BooleanTaskComplete() {
                        @Override
                        public void onComplete(Boolean success) {
                            if(success) {
                                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "LegacyAuthenticationInterface successful");
                                notificationSender.postNotification(new AuthenticatedNotification(AuthStatus.AUTHENTICATED_ONLINE));

                            }else{
                                IxnozoSDKLogger.debug(LegacyAuthentication.this, "Unable to get user data after showing online authentication completed");

                                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationEndedUnauthenticated, "Unable to get user data after showing online authentication completed");
                            }
                        }
                    });

                } else {
                    IxnozoSDKLogger.debug(getClass().getName(), "Not authenticated after authentication completed.");
                    callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationEndedUnauthenticated, "Not authenticated after authentication completed.");
                }
            }
        }, false);
    }

    /**
     * Invalidates the current offline page's token and command, so any later credential call from
     * that page gets TokenOrCommandMismatch.
     */
    void resetStateElements(){
        offlineAuthenticationToken = null;
        offlineAuthenticationExpectedCommand = null;
    }

    /**
     * Flow: a non-empty user name is required. The PM app document is fetched and its offline app
     * name resolved to an id. The method then checks that the stored-password state fits the
     * command, downloads the app, issues a token and shows the page. On failure, "main" reports
     * OfflineUnavailable (or NoCachedUser for a missing user), while setup and update report
     * InvalidState.
     */
    void showOfflineAuthenticationPage(final String commandType,
                                       final String userName,
                                       final LegacyAuthenticationTaskComplete callback,
                                       final AuthenticationCompleteCallback authCompleteCallback) {

        final DBServiceHelper dbServiceHelper = getDBServiceHelper();
        // "main" is the offline sign-in page, as opposed to the setup and update pages.
        final Boolean isAuthenticationPage = commandType.equals("main");

        if(userName != null && !userName.isEmpty()) {
            dbServiceHelper.getPMAppDocument(new DBTaskCompleteMapCallback() {
                @Override
                public void onComplete(Boolean success, Map<String, Object> value, DBTaskFailure dbTaskFailure) {
                    if (success && value != null) {
                        // Name resolution, for example: an offline app name "x" with dependencies
                        // {"x": {"id": "y"}} resolves to appId "y". If the dependencies map or its
                        // entry is missing, the error is logged and the name itself is used as the
                        // id.
                        String appId = (String) value.get(IxnozoMobileConfiguration.pmAppDocumentOfflineAppNameKey);
                        if (appId != null) {
                            final Map<String, Object> appStructure = (Map<String, Object>) value.get(IxnozoMobileConfiguration.pmAppDocumentDependenciesKey);
                            if (appStructure != null) {
                                final Map<String, Object> outerAppStructure = (Map<String, Object>) appStructure.get(appId);
                                if (outerAppStructure != null) {
                                    appId = (String) outerAppStructure.get("id");
                                } else {
                                    IxnozoSDKLogger.error(this, "Offline app id was not configured correctly in PM app document");
                                }
                            } else {
                                IxnozoSDKLogger.error(this, "Offline app id was not configured correctly in PM app document");
                            }

                            // Read from offline.properties for this user name, not from the
                            // session.
                            Boolean hasStoredPassword = hasStoredPassword(userName);
                            // Only a page that fits the current password state is downloaded.
                            // Sign-in and update need a stored password; setup needs none.
                            if (showOfflineAuthenticationPage_CheckRequiresPassword(commandType, hasStoredPassword)) {
                                dbServiceHelper.downloadApp(appId, commandType, new DBDocumentCallback() {
                                    @Override
                                    public void documentResponse(boolean success, String documentLocation, JSONObject document, String error) {
                                        if (success && documentLocation != null) {
                                            // A new token for each shown page, so a token from an
                                            // earlier page no longer matches.
                                            offlineAuthenticationToken = UUID.randomUUID().toString();
                                            if (isAuthenticationPage) {
                                                offlineAuthenticationExpectedCommand = AuthCommand.OfflineAuthenticate;
                                            } else {
                                                offlineAuthenticationExpectedCommand = commandType;
                                            }

                                            String urlString;
                                            // Result has the form
                                            // documentLocation?t=<token>&u=<encoded user name>.
                                            // The page must send this token back with its
                                            // credential calls.
                                            urlString = String.format("%s?%s=%s&%s=%s", documentLocation, OfflineAuthTokenQueryKey, offlineAuthenticationToken, OfflineAuthUserQueryKey, OfflineBrowserAuthenticator.encodeQueryValue(userName));

                                            showAuthenticationUI(urlString, authCompleteCallback);
                                        } else {
                                            IxnozoSDKLogger.debug(LegacyAuthentication.this, "Unable to authenticate offline: Offline authentication app could not be retrieved.");
                                            LegacyAuthenticationTaskComplete.CompletionResult result = isAuthenticationPage ? LegacyAuthenticationTaskComplete.CompletionResult.OfflineUnavailable : LegacyAuthenticationTaskComplete.CompletionResult.InvalidState;
                                            callback.onComplete(result, "Unable to authenticate offline: Offline authentication app could not be retrieved.");
                                        }
                                    }
                                });
                            } else {
                                // Setup with a password already stored gives
                                // SetupRequestedNotNeeded. Update with none stored gives
                                // InvalidState, and main with none stored gives
                                // OfflineUnavailable.
                                LegacyAuthenticationTaskComplete.CompletionResult result = isAuthenticationPage ? LegacyAuthenticationTaskComplete.CompletionResult.OfflineUnavailable : LegacyAuthenticationTaskComplete.CompletionResult.InvalidState;
                                String info;
                                if (commandType.equals(AuthCommand.OfflineSetup)) {
                                    result = LegacyAuthenticationTaskComplete.CompletionResult.SetupRequestedNotNeeded;
                                    info = "Unable to update offline authentication: Offline authentication already configured.";
                                } else if (commandType.equals(AuthCommand.OfflineUpdate)) {
                                    info = "Unable to update offline authentication: Offline authentication not configured.";
                                } else {
                                    info = "Unable to authenticate offline: Offline authentication not configured.";
                                }
                                IxnozoSDKLogger.debug(LegacyAuthentication.this, info);
                                callback.onComplete(result, info);
                            }
                        } else {

                            IxnozoSDKLogger.debug(LegacyAuthentication.this, "Unable to authenticate offline: Offline authentication not supported.");
                            LegacyAuthenticationTaskComplete.CompletionResult result = isAuthenticationPage ? LegacyAuthenticationTaskComplete.CompletionResult.OfflineUnavailable : LegacyAuthenticationTaskComplete.CompletionResult.InvalidState;
                            callback.onComplete(result, "Unable to authenticate offline: Offline authentication not supported.");
                        }
                    } else {
                        IxnozoSDKLogger.debug(LegacyAuthentication.this, "Unable to authenticate offline: no boot document found.");
                        LegacyAuthenticationTaskComplete.CompletionResult result = isAuthenticationPage ? LegacyAuthenticationTaskComplete.CompletionResult.OfflineUnavailable : LegacyAuthenticationTaskComplete.CompletionResult.InvalidState;
                        callback.onComplete(result, "Unable to authenticate offline: no boot document found.");
                    }
                }
            });
        }else {
            // For setup or update the message names the command, for example "Unable to setup
            // offline authentication: User data not found."
            String error;
            if (!isAuthenticationPage) {
                error = "Unable to " + commandType + " offline authentication: User data not found.";
            } else {
                error = "Unable to authenticate offline: User data not found.";
            }
            IxnozoSDKLogger.debug(this, error);
            LegacyAuthenticationTaskComplete.CompletionResult result = isAuthenticationPage ? LegacyAuthenticationTaskComplete.CompletionResult.NoCachedUser : LegacyAuthenticationTaskComplete.CompletionResult.InvalidState;
            callback.onComplete(result, error);
        }
    }

    /**
     * Decides whether the page makes sense. With a password stored, "main" and update return true;
     * with none stored, only setup returns true. For example, setup when a password is already
     * stored returns false.
     */
    Boolean showOfflineAuthenticationPage_CheckRequiresPassword(String commandType, Boolean passwordStored){
        return (passwordStored && (commandType.equals("main") || commandType.equals(AuthCommand.OfflineUpdate))) || (!passwordStored && commandType.equals(AuthCommand.OfflineSetup)) ;
    }

    /**
     * Returns false for null arguments, and also whenever no token is pending, because equals
     * against a null field is false.
     */
    Boolean tokenAndCommandAreValid(String token, String command){
        return token != null && command != null && token.equals(offlineAuthenticationToken) && command.equals(offlineAuthenticationExpectedCommand);
    }

    /**
     * optString yields an empty string when the key is absent, so the global default database
     * changes only when a non-empty name is present.
     */
    void updateDefaultDatabaseFromUserData(JSONObject userData ){
        String defaultDatabase = userData.optString(IxnozoMobileConfiguration.userSessionDatabaseNameKey);
        if(!defaultDatabase.isEmpty()){
            IxnozoMobileConfiguration.defaultDatabaseName = defaultDatabase;
        };

    }

    /**
     * Dismisses with success only for a grant URL; other URLs are ignored.
     */
    public void authenticationComplete(final String redirectUrl) {
        if(authHandlerUrlIsAuthenticateRedirect(redirectUrl)){
            dismissAuthenticationUI(true);
        };
    }

    private Boolean authHandlerUrlIsAuthenticateRedirect(String redirectUrl){
        String authGrant = String.format("%s://%s", IxnozoMobileConfiguration.authenticationScheme, IxnozoMobileConfiguration.authenticationGrantIndicator);

        if (redirectUrl != null && redirectUrl.startsWith(authGrant)){
            IxnozoSDKLogger.trace(getClass().getName(), "Detected authentication grant.");
            return true;
        }

        return false;
    }

    /**
     * A failed mkdirs is only logged and the write is still attempted. The writer is closed in
     * finally, so a partial write still releases the file.
     */
    private void cacheUserInfo(JSONObject jsonObject) {
        final File dir = getContext().getFilesDir();
        File file = new File(dir, LAST_AUTH_USER_CACHE);
        PrintWriter writer = null;
        try {
            File parent = file.getParentFile();
            if (parent == null) {
                IxnozoSDKLogger.error(this, "parent file is null!");
            } else {
                if (!parent.mkdirs()) {
                    IxnozoSDKLogger.error(this, "Unable to create dir " + parent + " under parentFile!");
                }
                writer = new PrintWriter(file, "UTF-8");
                writer.write(jsonObject.toString());
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Unable to save user cache.", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * The callback is taken and the field cleared before it runs, so each UI session's callback
     * fires at most once even if dismissal happens twice. It runs on a fresh single-thread
     * executor, not on the dismissing thread.
     */
    private void callPostAuthenticationCallback(final boolean success) {
        if (this.postAuthenticationCallback != null) {
            final AuthenticationCompleteCallback authCallback = this.postAuthenticationCallback;
            this.postAuthenticationCallback = null;

            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    authCallback.onComplete(success);
                }
            });
        }
    }
    /*
     * clean up databases of prior users
     */
    protected void cleanPreviousUserData(final String currentUserName) {
        // Deletes each directory in the files directory that contains an entry named "pm.cblite2"
        // and whose name differs from currentUserName, and removes the stored password under that
        // directory name. For example, with directories "alice" and "bob" and current user "bob",
        // only "alice" and its password entry are removed.
        IxnozoSDKLogger.error("!!SeriousError!! begin cleanPreviousUserData()");

        File appDir = getContext().getFilesDir();
        File[] files = appDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // file.list() can return null for unreadable directories, so that case is excluded
                // before asList.
                if (file.isDirectory() && file.list() != null) {
                    List<String> fileList = Arrays.asList(file.list());
                    return fileList.contains("pm.cblite2");
                }
                return false;
            }
        });

        // listFiles returns null when the files directory cannot be listed, which ends the cleanup
        // with nothing deleted.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.getName().equals(currentUserName)) {
                IxnozoSDKLogger.error(getClass().getName(), "Will delete " + file);
                FileUtil.deleteDirectory(file);

                getPasswordManager().deletePassword(file.getName());
            }

            else {
                IxnozoSDKLogger.error(getClass().getName(), "Will not delete db for current user " + file);
            }
        }

        IxnozoSDKLogger.error("!!SeriousError!! end cleanPreviousUserData()");
    }


    /**
     * Uses the explicit cookie storage, or the platform's if none was given.
     */
    private void clearCookies() {
        getCookieStorage().clearSessionCookies();
    }

    /**
     * Pops from the end, so the most recently queued cancel callback completes first, each with
     * Success and an empty message.
     */
    private void completeDeletes() {
        while (deletionRequests.size() > 0) {
            LegacyAuthenticationTaskComplete toComplete = deletionRequests.remove(deletionRequests.size() - 1);
            toComplete.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, "");
        }
    }


    /**
     * Does not need a session: a null user name is simply false.
     */
    private boolean hasStoredPassword(String userName) {
        if (userName != null) {
            File propertiesFile = new File(getContext().getFilesDir(), "offline.properties");
            PWDEncryption pwdEncryption = new PWDEncryption(propertiesFile);
            return pwdEncryption.contains(userName);
        } else {
            return false;
        }
    }

    /**
     * Only the body decides the outcome. A read error, an empty body or invalid JSON completes
     * false; any non-empty JSON object is processed and completes true.
     */
    private void processUserSessionResponse(Response response, BooleanTaskComplete callback) {
        String result;
        try {
            result = response.body().string();
        } catch (IOException e) {
            IxnozoSDKLogger.error(LegacyAuthentication.this, "Error retrieving user session", e);
            callback.onComplete(false);
            return;
        }

        if (!result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                processUserInfo(json);
                callback.onComplete(true);
            } catch (JSONException e) {
                IxnozoSDKLogger.error(LegacyAuthentication.this, "Error parsing JSON response from retrieving user session.  Response: " + result, e);
                callback.onComplete(false);
            }
        } else {
            IxnozoSDKLogger.error(LegacyAuthentication.this, "Error retrieving user session, response body was empty");
            callback.onComplete(false);
        }
    }

    /**
     * Order: the shared session is replaced first, then the default database, then the cache file
     * for offline login, and finally other users' data is cleaned. The name for cleanup is "name",
     * then "username" if that is missing, then an empty string.
     */
    private void processUserInfo(JSONObject jsonObject) {
        UserSessionManager.sharedInstance().setUserSession(new UserSession(jsonObject));
        updateDefaultDatabaseFromUserData(jsonObject);
        cacheUserInfo(jsonObject);
        cleanPreviousUserData(jsonObject.optString("name", jsonObject.optString("username")));
    }



    /**
     * Refuses while UI is showing. It also requires an Authenticated connection, since setup and
     * update only run after online sign-in, and reads the user name from the current session. When
     * the page closes, the token state is reset and the callback gets Success or
     * AuthenticationCancelled.
     */
    private void setupOrUpdateOfflineAuthentication(final String commandType, final LegacyAuthenticationTaskComplete callback){
        if(this.isAuthenticationUIShowing){
            IxnozoSDKLogger.trace(getClass().getName(), "LegacyAuthenticationInterface is already in progress");
            callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.InvalidState, "LegacyAuthenticationInterface is already in progress");
        }else {
            getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
                @Override
                public void connectivityStatus(Set<ReachabilityStatus> connections) {
                    if(connections.contains(ReachabilityStatus.Authenticated)) {
                        String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();

                        showOfflineAuthenticationPage(commandType, userName, callback, new AuthenticationCompleteCallback() {
                            @Override
                            public void onComplete(boolean authSuccess) {
                                resetStateElements();
                                if (!authSuccess) {
                                    callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.AuthenticationCancelled, commandType + " cancelled");
                                    return;
                                }
                                String info = commandType + " successful";
                                callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.Success, info);
                            }
                        });
                    }else{

                        // For example, with commandType "update" the message is "Cannot update
                        // offline authentication when not authenticated online."
                        String info = "Cannot " + commandType + " offline authentication when not authenticated online.";
                        IxnozoSDKLogger.debug(LegacyAuthentication.this, info);
                        callback.onComplete(LegacyAuthenticationTaskComplete.CompletionResult.InvalidState, info);
                    }
                }
            });
        }
    }

    /**
     * The flag and pending callback are set before the handler is asked to show anything, so a
     * redirect or error that arrives during the call already finds them in place. The handler
     * reports grant redirects, which dismiss with success only when a completion callback was
     * given, and errors, which dismiss with failure.
     */
    private void showAuthenticationUI(String urlString, final AuthenticationCompleteCallback authCompleteCallback) {
        this.isAuthenticationUIShowing = true;
        this.postAuthenticationCallback = authCompleteCallback;

        authHandler.showAuthenticationUI(urlString, new AuthHandlerCallback() {

            @Override
            public Boolean urlIsAuthenticateRedirect(String url) {
                Boolean isAuthenticationRedirect = authHandlerUrlIsAuthenticateRedirect(url);
                if(isAuthenticationRedirect && authCompleteCallback != null){
                    LegacyAuthentication.this.dismissAuthenticationUI(true);
                }

                return isAuthenticationRedirect;
            }

            @Override
            public void authenticationEncounteredError(String errorDescription) {
                IxnozoSDKLogger.error(getClass().getName(), "Error encountered during authentication:" + errorDescription);
                dismissAuthenticationUI(false);
            }

        });
    }

    /**
     * Prefers the explicit context and falls back to the platform's. Every files-directory path in
     * this class goes through it.
     */
    private PlatformContext getContext() {
        return this.context != null ? this.context : platform.context();
    }

    private CookieStorage getCookieStorage() {
        return this.cookieStorage != null ? this.cookieStorage : platform.getCookieStorage();
    }

    /**
     * Prefers the explicit connection manager and falls back to the platform's.
     */
    private IxnozoConnectionManager getConnectionManager() {
        return this.connectionManager != null ? this.connectionManager : platform.connectionManager();
    }


    /**
     * Null is ignored. The list allows duplicates, so a listener added twice is notified twice.
     */
    @Override
    public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener == null) {
            return;
        }

        this.responseListeners.add(listener);
    }

    /**
     * Null is ignored. List.remove drops only the first matching entry.
     */
    @Override
    public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener == null) {
            return;
        }

        this.responseListeners.remove(listener);
    }

    @Override
    void authenticationComplete(OfflineAuthenticationResponse response) {
    }


    /**
     * Iterates over a snapshot, so a listener may add or remove listeners during notification
     * without disturbing the loop.
     */
    @Override
    protected void notifyListeners(AuthenticationResponse response) {
        for (AuthenticationResponseListener listener : new ArrayList<>(responseListeners)) {
            listener.receiveAuthenticationResponse(response);
        }
    }

    /**
     * This object acts as its own offline authenticator.
     */
    @Override
    public OfflineAuthenticator getOfflineAuthenticator() {
        return this;
    }

    /**
     * Turns the asynchronous task callback into a blocking result using a latch of count one. The
     * first onComplete releases the waiter; a later call overwrites the fields but leaves the
     * latch at zero.
     */
    static class SynchronousLegacyAuthenticationTaskComplete implements LegacyAuthenticationTaskComplete {
        private final CountDownLatch latch = new CountDownLatch(1);
        private LegacyAuthenticationTaskComplete.CompletionResult result;
        private String message;

        public SynchronousLegacyAuthenticationTaskComplete() {

        }

        @Override
        public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult result, String message) {
            this.result = result;
            this.message = message;
            latch.countDown();
        }

        public LegacyAuthenticationTaskComplete.CompletionResult getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Waits at most one second. If the latch is still held, it returns whatever result has
         * been recorded, possibly null. An interrupt records a null result with the exception
         * message. Callers compare against Success, so null counts as failure.
         */
        public LegacyAuthenticationTaskComplete.CompletionResult waitForResult() {
            try {
                latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                onComplete(null, e.getMessage());
            }

            return getResult();
        }
    }
}
