/*
 * Hosts a WebView app on the Ixnozo Mobile runtime and forwards Android lifecycle, memory,
 * configuration and activity-result callbacks to AndroidMobileManager. onCreate registers the
 * SQLDroid JDBC driver, checks permissions and all-files access, and initializes Couchbase Lite.
 * It then calls initiateIxnozoMobile, which configures the WebView, builds the static list of
 * extra boot services and initializes the runtime with a view interface. onResume starts the
 * runtime when it is idle or has no state, adds those services as an in-memory provider and
 * installs a callback that asks the server whether data at rest must be encrypted. Intents whose
 * scheme matches the configured MEI scheme are passed to IntentMeInterface.
 */
package ixnozo.ge.com.referenceapplication;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.couchbase.lite.CouchbaseLite;
import com.ge.dig.sws.grid.core.AndroidMobileManager;
import com.ge.dig.sws.grid.core.AuthHandler;
import com.ge.dig.sws.grid.core.DBManager;
import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.core.PlatformImpl;
import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;
import com.ge.dig.sws.grid.core.ServiceRouterWebViewClient;
import com.ge.dig.sws.grid.core.VersionAddendumProvider;
import com.ge.dig.sws.grid.core.VersionInfo;
import com.ge.dig.sws.grid.core.ViewInterface;
import com.ge.dig.sws.grid.core.notifications.AuthenticatedNotification;
import com.ge.dig.sws.grid.core.notifications.StagedAppLifeCycleEvent;
import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.exceptions.InitializationException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.platform.WindowView;
import com.ge.dig.sws.grid.sdk.android.context.IxnozoAndroidContext;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import rentavia.authentication.RentaviaAuthenticationService;
import rentavia.camera.CameraService;
import rentavia.common.DeviceInfo;
import rentavia.common.HttpClient;
import rentavia.common.HttpConnectionBuilder;
import rentavia.common.RentaviaProperties;
import rentavia.common.SecureStorage;
import rentavia.database.AssetInfoService;
import rentavia.database.MobileDBService;
import rentavia.device.info.DeviceInfoService;
import rentavia.key.handler.KeyRequestHandler;
import rentavia.location.LocationService;
import rentavia.logs.LogConfig;
import rentavia.logs.MELogsService;
import rentavia.logs.adapter.MEIxnozoLogAdapter;
import rentavia.logs.publish.LogPublisher;
import rentavia.map.tile.api.MapSynchronizationREST;
import rentavia.map.tile.api.SubareasREST;
import rentavia.map.tile.service.TileService;
import rentavia.mei.MeiRequestHandler;
import rentavia.mei.MeiService;
import rentavia.mei.impl.IntentMeInterface;
import rentavia.permissions.AppPermissions;
import rentavia.restqueue.RestQueueWebService;
import rentavia.settings.RentaviaSettingsService;
import rentavia.system.RentaviaSystemService;
import rentavia.util.StringUtil;

import nz.co.solrotia.ChorusMobileDBService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainActivity extends Activity
    implements InternalLoginPageHandler, ComponentCallbacks2 {
  private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

  private WebView webView;
  /**
   * Set in onActivityResult when an unrecognised request returns result code 2. The next onResume
   * reads it and finishes the activity instead of starting the runtime; nothing here resets it to
   * false.
   */
  private boolean incompleteAuthentication;

  /**
   * Static reference to the most recently created activity, assigned at the very start of
   * onCreate.
   */
  public static MainActivity instance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    instance = this;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    webView = (WebView) findViewById(R.id.webView);

    try {
      // Loading the class by name and registering a new instance makes it available to
      // DriverManager. Any failure, whether the class is missing or cannot be instantiated, aborts
      // onCreate with a RuntimeException.
      DriverManager.registerDriver((Driver) Class.forName("org.sqldroid.SQLDroidDriver").newInstance());
    } catch (Exception cnfe) {
      throw new RuntimeException("Failed to register SQLDroidDriver");
    }

    //Check for permission that required.
    AppPermissions.checkForPermissions();

    // On API 30 (R) and later, if all-files access is missing, the system settings screen for this
    // package is opened. The result is not awaited, so setup continues at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
      Uri uri = Uri.fromParts("package", this.getPackageName(), null);
      intent.setData(uri);
      startActivity(intent);
    }
    // Couchbase Lite is initialized with the application context before the runtime and its
    // database services are set up below.
    CouchbaseLite.init(getApplicationContext());
    initiateIxnozoMobile("android_asset", webView);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must come first: checkForIncomingMeiIntent reads getIntent(), which would
    // otherwise still return the intent that first launched the activity.
    setIntent(intent);
    checkForIncomingMeiIntent();
  }

  /**
   * Checks for an incoming MEI request encoded in a URI that triggered the current activity.
   */
  private void checkForIncomingMeiIntent() {
    final Intent intent = getIntent();
    final Uri uri = intent.getData();
    if (uri != null
        && uri.isHierarchical()
        && (isSchemesEqual(((uri.getScheme() == null) ? "" : uri.getScheme()),
                            RentaviaProperties.instance().getMeiSchemeName()))) {
      final String intentString = intent.getDataString();
      final Bundle meiIntentBundle = intent.getExtras();
      IntentMeInterface.INSTANCE.receiveMeiIntentRequest(intentString, meiIntentBundle);
    }
  }

  /**
   * Compares two scheme strings removing the '://' from either string case insensitively.
   * @param existingScheme A scheme string that may end with '://'
   * @param newScheme A scheme string that may end with '://'
   * @return True if and only if both schemes are equal for the purpose of this system.
   */
  private boolean isSchemesEqual(final String existingScheme, final String newScheme) {
    final String schemeStringBase = existingScheme.replace("://", "");
    final String newSchemeStringBase = newScheme.replace("://", "");
    return newSchemeStringBase.equalsIgnoreCase(schemeStringBase);
  }

  /**
   * Creates the Ixnozo Mobile Runtime and causes it to begin initializing itself.
   * The runtime will be initialized such that references to the target WebView will properly reference the WebView.
   * The given baseAssetFolderPath should be a string directory within the Android Asset which represents the root of the
   * web application.
   * @param baseAssetFolderPath A string directory within the Android Assets directory.
   * @param targetWebView The WebView which shall be update in response to WebService proxying (i.e. the Ixnozo Mobile Runtime)
   */
  private void initiateIxnozoMobile(final String baseAssetFolderPath, final WebView targetWebView) {
    // Logging is configured only when the storage permission is already granted; otherwise
    // onRequestPermissionsResult does it once the grant arrives.
    if (AppPermissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      LogConfig.init();
    }
    // Static configuration must be set before amm.initialize below reads the runtime setup.
    IxnozoMobileConfiguration.baseAssetFolderPath = baseAssetFolderPath;

    // Lets the web app loaded from local files run scripts and reach content and file URLs,
    // including cross-origin requests from file URLs.
    targetWebView.getSettings().setJavaScriptEnabled(true);
    targetWebView.getSettings().setAllowContentAccess(true);
    targetWebView.getSettings().setAllowFileAccess(true);
    targetWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    targetWebView.getSettings().setAllowFileAccessFromFileURLs(true);

    try {
      // A fresh list replaces any earlier one on each call. onResume later wraps this same list in
      // an InMemoryServiceProvider.
      IxnozoMobileConfiguration.additionalBootServicesToRegister = new ArrayList<>();
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(MapSynchronizationREST.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(SubareasREST.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(TileService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(MobileDBService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(AssetInfoService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(LocationService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(CameraService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(MeiService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(RentaviaSettingsService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(RentaviaSystemService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(RentaviaAuthenticationService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(RestQueueWebService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(MELogsService.class);
      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(DeviceInfoService.class);
      // run() is called directly, so it executes synchronously on the UI thread rather than on a
      // new thread.
      new MeiRequestHandler(IntentMeInterface.INSTANCE).run();

      IxnozoMobileConfiguration.additionalBootServicesToRegister.add(ChorusMobileDBService.class);

      // A runtime still running from earlier in the process is stopped before it is reinitialized
      // with this activity's context and view interface.
      AndroidMobileManager amm = AndroidMobileManager.getInstance();
      if (amm.isRunning()) {
        amm.stop();
      }
      amm.initialize(this.getApplicationContext(), this.buildViewInterface());

      updateAppVersionInfo();

      // The two @Subscribe methods below receive runtime notifications only after this
      // registration.
      MobileManager.instance().getNotificationRegistrar().registerListener(this);

      ServiceRouterWebViewClient webViewClient = new ServiceRouterWebViewClient();
      targetWebView.setWebViewClient(webViewClient);

    } catch (InitializationException exception) {
      // Only logged, so the activity carries on with whatever setup finished before the failure,
      // possibly without the service-router WebView client.
      log.error("could not initialize application", exception);
    }
  }

  @Subscribe
  public void listenForSuccessfullLogin(AuthenticatedNotification notification) {
    // Log publishing starts from the archive directory each time an authenticated notification
    // arrives.
    LogPublisher.getInstance().start(LogConfig.LOG_ARCHIVE_DIRECTORY);
  }


  @Subscribe
  public void sdkLifecycleChangesListener(StagedAppLifeCycleEvent stagedAppLifeCycleEvent) {
    // Only the starting phase of a Stop lifecycle event stops the publisher; its ending phase and
    // every other payload are ignored.
    if (stagedAppLifeCycleEvent.getPayload().equals(AppLifeCycleEnum.Stop)) {
      if (stagedAppLifeCycleEvent.isEventStart()) {
        LogPublisher.getInstance().stop();
      }
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);
    AndroidMobileManager.getInstance().onConfigurationChanged(newConfiguration);
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Each lifecycle callback calls super first and then forwards the same event to the runtime
    // singleton.
    AndroidMobileManager.getInstance().onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
    AndroidMobileManager.getInstance().onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AndroidMobileManager.getInstance().onResume();


    // Initialization and provider registration happen only while the runtime has no state or is
    // IDLE, so resuming an already running runtime skips this block.
    if (shouldStartIxnozo()) {
      MobileManager.instance().initialize();
      MobileManager.instance().getServiceRouter().addServiceProvider(
          new InMemoryServiceProvider(IxnozoMobileConfiguration.additionalBootServicesToRegister));
      // A method reference is passed, so readEncryptionFlagFromBackend runs whenever the DB
      // manager invokes it, not here.
      PlatformImpl.getInstance().getDbManager().setState(MainActivity::readEncryptionFlagFromBackend);
      // The launch request stores its sender's version through pmapi, which answers from here on
      checkForIncomingMeiIntent();
    }

    try {
      // onActivityResult runs before onResume when returning from another activity, so a result
      // code of 2 from that activity makes this resume finish the activity.
      if (!incompleteAuthentication) {
        AndroidMobileManager.getInstance().start();
        // The instanceof check installs the adapter once instead of replacing it on every resume.
        if (!(IxnozoSDKLogger.logger instanceof MEIxnozoLogAdapter)) {
          IxnozoSDKLogger.setLogger(new MEIxnozoLogAdapter());
        }
      } else {
        this.finish();
      }
    } catch (InitializationException ie) {
      ie.printStackTrace();
    }
  }

  /**
   * Returns ENCRYPTED for an HTTP 200 with body true, and UNENCRYPTED for a 200 whose body is
   * false or empty. It returns UNCHANGED when offline, on any other status, or on any exception;
   * for example, a 401 logs an error and yields UNCHANGED.
   */
  static DBManager.DataState readEncryptionFlagFromBackend() {
    log.debug("readEncryptionFlagFromBackend - Start");
    if ( !DeviceInfo.isOnline()) {
      log.info("Device is in offline. Leave data state as is");
      return DBManager.DataState.UNCHANGED;
    }
    DBManager.DataState result = DBManager.DataState.UNCHANGED;

    // If the token is blank, the request is still sent, just without an Authorization header.
    final String accessToken = SecureStorage.create().getJwtToken();

    final HttpConnectionBuilder httpConnectionBuilder = HttpConnectionBuilder.create()
        .setScheme("https")
        .setHostname(RentaviaProperties.instance().getServerAuthority())
        .setMethod(RequestMethod.GET)
        .setQuery("key=" + "encrypt.data.at.rest")
        .setUrlTimeoutMs(RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
        .setPath(RentaviaProperties.instance().getConfigurationEndpoint());

    //Only add authorization header if accessToken is not blank
    if (StringUtil.isNotBlank(accessToken)) {
      // Produces a header value of the form "Bearer <token>".
      httpConnectionBuilder.addHeader("Authorization", String.format("%s %s", "Bearer", accessToken));
    }

    // try-with-resources closes the client even when reading or parsing fails. The broad catch
    // keeps network and parsing errors from reaching the DB manager; they only leave the result
    // UNCHANGED.
    try (HttpClient client = new HttpClient(httpConnectionBuilder.build())) {
      int statusCode = client.getStatusCode();
      log.debug("readEncryptionFlagFromBackend - statusCode = {}", statusCode);
      if (statusCode == HttpURLConnection.HTTP_OK) {
        Boolean responseValue = client.getResponseAsType(Boolean.class);
        if (responseValue != null && responseValue) {
          result = DBManager.DataState.ENCRYPTED;
        } else {
          result = DBManager.DataState.UNENCRYPTED;
        }
      } else {
        log.error("Error to read data at rest encryption parameter. Received a {} status code from the server", statusCode);
      }
    } catch (Exception e) {
      log.error("Error to read data at rest encryption parameter.", e);
    }

    if (result == DBManager.DataState.UNCHANGED) {
      log.info("Leave couchbase data state as is.");
    }
    return result;
  }

  /**
   * Returns true if Ixnozo Mobile has no state yet or is IDLE
   */
  private boolean shouldStartIxnozo() {
    // A runtime that has never reported a state counts as startable, just like IDLE.
    final MobileManager.PMMState state = MobileManager.instance().getState();
    return state == null || state.equals(MobileManager.PMMState.IDLE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The runtime is notified and stopped, the WebView is torn down and the process exits with
    // status 0. If stop throws InitializationException, the WebView destroy and the exit are both
    // skipped.
    AndroidMobileManager.getInstance().onDestroy();
    AndroidMobileManager mobileManager = AndroidMobileManager.getInstance();
    try {
      mobileManager.stop();
      WebView mainWebView = (WebView) findViewById(R.id.webView);
      mainWebView.removeAllViews();
      mainWebView.destroy();
      Runtime.getRuntime().exit(0);
    } catch (InitializationException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    AndroidMobileManager.getInstance().onStop();
  }

  @Override
  public void onBackPressed() {
    // super is not called, so the default back handling never finishes the activity; the press is
    // only sent to the runtime as a notification.
    KeyRequestHandler.sendBackButtonPressedNotification();
  }

  //Called when returning to Application from Camera or Gallery or QRCode
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    // A picker result with no data is handled as a camera capture, and one with data as a gallery
    // pick.
    if (requestCode == CameraService.REQUEST_PICKER) {
      if (data == null) {
        new CameraService().handleCameraResult(resultCode, null);
      } else {
        new CameraService().handleGalleryResult(resultCode, data);
      }
    } else if (requestCode == CameraService.REQUEST_IMAGE_CAPTURE) {
      new CameraService().handleCameraResult(resultCode, data);
    } else if (requestCode == CameraService.REQUEST_PHOTO_SELECT) {
      new CameraService().handleGalleryResult(resultCode, data);
    } else if(requestCode == BarcodeScannerActivity.BARCODE_SCANNER_ACTIVITY){
      CameraService.getBarcodeScannerService().handleActivityOutput(resultCode, data);
    } else {
      // Every unrecognised request code goes to super and then to AuthenticationHandler before
      // result code 2 is checked.
      super.onActivityResult(requestCode, resultCode, data);
      AuthenticationHandler.onActivityResult(requestCode, resultCode);
      if(resultCode == 2)//Incomplete authentication from internal login
        incompleteAuthentication = true;
    }
  }

  public void launchActivity(final int requestCode, final Intent intent) {
    // Only the barcode scanner request code starts an activity; any other code is silently
    // ignored.
    switch (requestCode) {
      case BarcodeScannerActivity.BARCODE_SCANNER_ACTIVITY:
        startActivityForResult(intent, requestCode);
        break;
    }
  }

  /**
   * If the defaults file is missing or unreadable, the exception is logged at debug level and the
   * runtime gets an empty preference map. The raw Map cast is needed because Properties is a
   * Map<Object, Object>.
   */
  private ViewInterface buildViewInterface() {
    MobileWebView webView = new MobileWebView(this.webView);

    Properties props = new Properties();
    try (InputStream is = this.getAssets().open("preference_defaults.properties")) {
      props.load(is);
    } catch (IOException e) {
      log.debug("Exception loading preference_defaults.properties", e);
    }

    return new ViewInterfaceImpl(this, webView, (Map)props);
  }

  /**
   * Supplies the runtime with the platform context, default preferences, auth handler and window
   * view. Being a static nested class, it holds no implicit reference to the activity.
   */
  private static final class ViewInterfaceImpl implements ViewInterface {
    private MobileWebView mobileWebView;
    private Map<String, Object> preferences;
    private IxnozoAndroidContext ixnozoAndroidContext;
    private AuthHandler handler;

    ViewInterfaceImpl(final MainActivity activity,
                             final MobileWebView mobileWebView,
                             final Map<String, Object> preferences) {
      final WeakReference<MainActivity> reference = new WeakReference<>(activity);
      // get() cannot return null here because the constructor parameter still holds the activity
      // strongly.
      final MainActivity mainActivity = reference.get();

      this.mobileWebView = mobileWebView;
      this.preferences = preferences;

      // Wraps the application context rather than the activity, so the platform context does not
      // depend on this activity instance.
      this.ixnozoAndroidContext = new IxnozoAndroidContext(mainActivity.getApplicationContext());

      this.handler = new AuthenticationHandler(mainActivity);
    }

    public PlatformContext getContext() {
      return this.ixnozoAndroidContext;
    }

    public Map<String, Object> getDefaultPreferences() {
      return this.preferences;
    }

    public AuthHandler getAuthHandler() {
      return this.handler;
    }

    public WindowView getWindowView() {
      return this.mobileWebView;
    }
  }

  /* Shows the internal login page, optionally starting hidden */
  public void loadInternalLoginPage(String url, boolean startHidden) {
    // Posted to the main looper so callers on any thread can use it, since WebView calls must run
    // on the main thread.
    new Handler(getMainLooper()).post(() -> {
      WebView internalLoginPage = ((WebView) findViewById(R.id.internalLoginPage));
      // With startHidden the page still loads, but stays INVISIBLE until something changes its
      // visibility.
      internalLoginPage.setVisibility(startHidden ? WebView.INVISIBLE : WebView.VISIBLE);
      internalLoginPage.getSettings().setJavaScriptEnabled(true);
      internalLoginPage.setWebViewClient(new ServiceRouterWebViewClient() {
        @Override
        public void onPageFinished(WebView webview, String myurl) {
          // Runs after every finished page load in this view, so each navigation gets
          // window.internalLoginPage set before the superclass handles the event.
          internalLoginPage.evaluateJavascript("window.internalLoginPage = true", null);
          super.onPageFinished(webview, myurl);
        }
      });
      internalLoginPage.loadUrl(url);
    });
  }

  public void hideInternalLoginPage() {
    new Handler(getMainLooper()).post(() -> {
      WebView internalLoginPage = ((WebView) findViewById(R.id.internalLoginPage));
      internalLoginPage.setVisibility(WebView.INVISIBLE);
      // Loading about:blank replaces the previous login page's content.
      internalLoginPage.loadUrl("about:blank");
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.mainmenu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // action with ID settings was selected
    if (item.getItemId() == R.id.settings) {
      Intent i = new Intent(this,SettingsActivity.class);
      startActivity(i);
    }
    // Returns true for every item, so all selections count as handled even when only settings
    // opens an activity.
    return true;
  }



  @Override
  public void onLowMemory() {
    super.onLowMemory();
    AndroidMobileManager.getInstance().onLowMemory();
  }
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    AndroidMobileManager.getInstance().onTrimMemory(level);
  }

  private void updateAppVersionInfo() {
    log.debug("Adding app container version information.");
    // A new provider is added each time initiateIxnozoMobile runs. Each call returns a fresh map
    // holding fixed container version code and name values.
    VersionInfo.addVersionAddendumProvider(new VersionAddendumProvider() {
      @Override
      public Map<String, String> getVersionAddendum() {
        Map<String, String> map = new HashMap<>();
        map.put("container_version_code", String.valueOf(15));
        map.put("container_version_name", "5.3.0");
        return map;
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only results for request code 1 with at least one grant entry are handled. For example,
    // permissions [CAMERA, WRITE_EXTERNAL_STORAGE] with grants [0, -1] give index 1, which is
    // denied, so logging is not configured.
    if (requestCode == 1 && grantResults.length >0) {
      int indexOfWE = StringUtil.getIndexOf(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (indexOfWE != -1 && grantResults[indexOfWE] == PackageManager.PERMISSION_GRANTED) {
        LogConfig.init();
      }
    }
  }
}
