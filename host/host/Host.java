package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.camera.core.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ixnozo.ge.com.referenceapplication.AuthenticationActivity;
import ixnozo.ge.com.referenceapplication.BarcodeScannerActivity;
import ixnozo.ge.com.referenceapplication.MainActivity;
import ixnozo.ge.com.referenceapplication.R;
import ixnozo.ge.com.referenceapplication.SettingsActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part around MainActivity under Robolectric: the phone that starts it, the
 * WebView that sends the page's requests through the app's own client, the browser that shows
 * the login page, the camera app and the gallery, and the user who grants the permissions the
 * manifest asks for and works the barcode scanner.
 */
public final class Host {
    private static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA"};

    private static StubServer server;

    private final PrintStream out;
    public final ActivityController<MainActivity> main;
    /** The login page the app opened for a result, while it shows. */
    private ActivityController<AuthenticationActivity> login;
    private Intent loginIntent;
    /** The gallery, the picture the camera app takes next, the one the gallery's user picks next. */
    private Gallery gallery;
    private File cameraPicture;
    private Uri pickedPicture;
    /** The barcode scanner while it shows; scanBack: its user presses its back button at once. */
    private ActivityController<BarcodeScannerActivity> scanner;
    private Intent scannerIntent;
    private boolean scanBack;
    /** The settings the menu opened, while they show. */
    private ActivityController<SettingsActivity> settings;
    private boolean mainFinished;
    private ShadowActivity.PermissionsRequest asked;
    /** The proximity sensor's reading (cm); listeners seen once, and those that heard it since they registered. */
    private float proximity = 5f;
    private final Set<SensorEventListener> fresh = new HashSet<>();
    private final Set<SensorEventListener> heard = new HashSet<>();
    /** Requests sent by requestLater, not answered yet. */
    private final Map<FutureTask<WebResourceResponse>, String> later = new java.util.concurrent.ConcurrentHashMap<>();
    private android.net.NetworkInfo network;
    /** Every line printed so far: loads, scripts, intents. */
    public final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Host(PrintStream out, Intent launch) {
        this.out = out;
        installMediaApps();
        this.main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        pump();
    }

    /** Starts the server once, points the app's setting at it and launches MainActivity. */
    public static Host launch(PrintStream out, Intent launch) throws Exception {
        if (server == null) {
            server = StubServer.start(new File(System.getProperty("stubserver.data", "stubs/data")));
        }
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_hostname", "https://" + server.authority()).commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The phone's mail app, which opens mailto: links.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_VIEW);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        // free space on the external storage: 4 GiB of 4 KiB blocks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        return new Host(out, launch == null ? new Intent(Intent.ACTION_MAIN) : launch);
    }

    public static StubServer server() {
        return server;
    }

    public WebView webView() {
        return main.get().findViewById(R.id.webView);
    }

    /** Sends one request as the page's bridge would, through the WebView's own client. */
    public Answer request(String method, String url, String body) throws Exception {
        FutureTask<WebResourceResponse> call = send(webView(), method, url, body);
        pumpUntil(call::isDone, 120_000);
        return new Answer(call.get(0, TimeUnit.SECONDS));
    }

    /** Sends a request as request() does without waiting: "METHOD url < status body" is printed when it comes. */
    public void requestLater(String method, String url, String body) throws Exception {
        later.put(send(webView(), method, url, body), method + " " + url);
    }

    /**
     * Sends a request as the login page showing would, through its WebView's client; "{t}" in the
     * url stands for the page's query parameter t (the offline login page's token).
     */
    public Answer pageRequest(String method, String url, String body) throws Exception {
        if (!pumpUntil(() -> login != null, 60_000)) {
            throw new IllegalStateException("no login page shows");
        }
        WebView view = login.get().findViewById(R.id.authenticationWebView);
        String page = ((HostWebView) Shadow.extract(view)).getLastLoadedUrl();
        FutureTask<WebResourceResponse> call = send(view, method,
                url.replace("{t}", String.valueOf(android.net.Uri.parse(page).getQueryParameter("t"))), body);
        pumpUntil(call::isDone, 120_000);
        return new Answer(call.get(0, TimeUnit.SECONDS));
    }

    /** The phone loses (false) or gets back (true) its network; the app hears of it by broadcast. */
    public void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump();
    }

    private FutureTask<WebResourceResponse> send(WebView view, String method, String url, String body) throws Exception {
        WebViewClient client = ((HostWebView) Shadow.extract(view)).getWebViewClient();
        Map<String, String> headers = new HashMap<>();
        if (body != null) {
            headers.put("pmapi-body", Base64.getEncoder().encodeToString(
                    URLEncoder.encode(body, "UTF-8").getBytes(StandardCharsets.UTF_8)));
        }
        WebResourceRequest request = new PageRequest(method, url, headers);
        FutureTask<WebResourceResponse> call = new FutureTask<>(() -> client.shouldInterceptRequest(view, request));
        new Thread(call, "WebView request").start();
        return call;
    }

    /** Signs in as user at the login page the app shows, as its browser would. */
    public void login(String user) throws Exception {
        if (!pumpUntil(() -> login != null, 60_000)) {
            throw new IllegalStateException("no login page shows");
        }
        WebView view = login.get().findViewById(R.id.authenticationWebView);
        HostWebView shadow = Shadow.extract(view);
        String page = shadow.getLastLoadedUrl();
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        String url = page + (page.contains("?") ? "&" : "?") + "username=" + URLEncoder.encode(user, "UTF-8");
        try (Response response = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            for (String cookie : response.headers("Set-Cookie")) {
                CookieManager.getInstance().setCookie(page, cookie);
            }
            String redirect = response.header("Location");
            out.println("browser " + response.code() + " " + redirect);
            if (redirect != null && !shadow.getWebViewClient().shouldOverrideUrlLoading(view, redirect)) {
                view.loadUrl(redirect);
            }
        }
        pump();
    }

    /** The back key on the activity in front. */
    public void back() {
        Activity front = settings != null ? settings.get() : login != null ? login.get() : main.get();
        front.onBackPressed();
        pump();
    }

    /** Copies a file onto the device's external storage at path, as a user copying it over would. */
    public File copyToDevice(File file, String path) throws java.io.IOException {
        File target = new File(Environment.getExternalStorageDirectory(), path);
        target.getParentFile().mkdirs();
        java.nio.file.Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Plays another app sending a VIEW intent for uri to the running MainActivity (onNewIntent);
     * with dataId and text, the bytes of text travel as its Bundle "Byte" extra under dataId.
     */
    public void view(String uri, String dataId, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        if (dataId != null) {
            android.os.Bundle bytes = new android.os.Bundle();
            bytes.putByteArray(dataId, text.getBytes(StandardCharsets.UTF_8));
            intent.putExtra("Byte", bytes);
        }
        main.newIntent(intent);
        pump();
    }

    /** Installs another app's package, as the phone would have it. */
    public void install(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Lets time pass on the main thread. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        pumpUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /** Runs the main thread until the condition holds; false when the time ran out. */
    public boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        pump();
        return true;
    }

    private long lastPump = System.currentTimeMillis();

    /** One turn of the main thread: its queue, the clock, the activities the app started. */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        phone();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startActivity(started);
        }
        while (HostActivity.FINISH_REQUESTS.poll() != null) {
            // MainActivity finishes the activity it started for a result: the login page, if it shows
            if (login != null) {
                login.get().finish();
            }
        }
        if (login != null && login.get().isFinishing()) {
            ShadowActivity shadow = shadowOf(login.get());
            print("activity finished AuthenticationActivity " + shadow.getResultCode());
            shadowOf(main.get()).receiveResult(loginIntent, shadow.getResultCode(), shadow.getResultIntent());
            login.pause().stop().destroy();
            login = null;
        }
        if (scanner != null) {
            BarcodeScannerActivity activity = scanner.get();
            if (!activity.isFinishing() && (scanBack || ((TextView) activity.findViewById(R.id.barcode_text)).length() > 0)) {
                activity.findViewById(R.id.back_button).performClick();
            }
            if (activity.isFinishing()) {
                ShadowActivity shadow = shadowOf(activity);
                print("activity finished BarcodeScannerActivity " + shadow.getResultCode());
                scanner.pause().stop().destroy();
                scanner = null;
                shadowOf(main.get()).receiveResult(scannerIntent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        String event;
        while ((event = HostWebView.EVENTS.poll()) != null) {
            print(event);
        }
        for (Map.Entry<FutureTask<WebResourceResponse>, String> call : later.entrySet()) {
            if (call.getKey().isDone() && later.remove(call.getKey()) != null) {
                try {
                    print(call.getValue() + " " + new Answer(call.getKey().get()));
                } catch (Exception e) {
                    print(call.getValue() + " error " + e);
                }
            }
        }
    }

    /** What the phone does by itself: a sensor listener hears the current reading soon after it registers; the app's permission requests and finished activities show. */
    private void phone() {
        List<SensorEventListener> listeners = sensors().getListeners();
        heard.retainAll(listeners);
        fresh.retainAll(listeners);
        for (SensorEventListener listener : listeners) {
            if (!heard.contains(listener) && !fresh.add(listener)) {
                heard.add(listener);
                listener.onSensorChanged(proximityEvent());
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            print("permissions " + String.join(",", request.requestedPermissions));
        }
        if (!mainFinished && main.get().isFinishing()) {
            mainFinished = true;
            print("activity finished MainActivity");
        }
        if (settings != null && settings.get().isFinishing()) {
            print("activity finished SettingsActivity");
            settings.pause().stop().destroy();
            settings = null;
        }
    }

    private static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    private SensorEvent proximityEvent() {
        Sensor sensor = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {proximity})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
    }

    /** The proximity sensor reads cm (0: something is close) and tells its listeners. */
    public void proximity(float cm) {
        proximity = cm;
        sensors().sendSensorEventToListeners(proximityEvent());
        pump();
    }

    /** Turns the phone: a configuration change, which MainActivity handles itself. */
    public void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        main.configurationChange();
        pump();
    }

    /** The data partition fills up (2% free) or frees up (50%), and the system says so. */
    public void storage(boolean low) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, low ? 20 : 500, low ? 20 : 500);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(low ? Intent.ACTION_DEVICE_STORAGE_LOW : Intent.ACTION_DEVICE_STORAGE_OK));
        pump();
    }

    /** The user grants or revokes a permission ("location": fine and coarse). */
    public void permission(boolean grant, String name) {
        String[] names = name.equals("location") ? new String[] {PERMISSIONS[3], PERMISSIONS[4]} : new String[] {name};
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
    }

    /**
     * The phone's alarm clock: waits until the next alarm the app set is due and fires it; in the
     * background, with the app out of sight. Prints the system notifications that come of it.
     */
    public void alarm(boolean background) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            print("alarm none");
            return;
        }
        pumpUntil(() -> System.currentTimeMillis() >= next.getTriggerAtMs(), 600_000);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        print("alarm fired");
        alarms.fireAlarm(next);
        pump();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!shown.contains(notification)) {
                print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private void print(String line) {
        seen.add(line);
        out.println(line);
    }

    /** Waits until a printed line starts with the prefix; false when the time ran out. */
    public boolean await(String prefix, long timeoutMillis) {
        return pumpUntil(() -> seen.stream().anyMatch(line -> line.startsWith(prefix)), timeoutMillis);
    }

    private void startActivity(Intent intent) {
        String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (AuthenticationActivity.class.getName().equals(target)) {
            print("activity AuthenticationActivity " + intent.getStringExtra("url"));
            loginIntent = intent;
            login = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup();
        } else if (BarcodeScannerActivity.class.getName().equals(target)) {
            print("activity BarcodeScannerActivity " + intent.getStringExtra("inputData"));
            scannerIntent = intent;
            scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup();
        } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && scanner != null) {
            // the permission dialog: the user grants what the host grants (see deny)
            ShadowActivity.PermissionsRequest asked = shadowOf(scanner.get()).getLastRequestedPermission();
            int[] granted = Arrays.stream(asked.requestedPermissions).mapToInt(scanner.get()::checkSelfPermission).toArray();
            print("permissions " + Arrays.toString(asked.requestedPermissions) + " " + Arrays.toString(granted));
            scanner.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        } else if (SettingsActivity.class.getName().equals(target)) {
            settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
            PreferenceScreen screen = settings.get().getPreferenceScreen();
            StringBuilder keys = new StringBuilder();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                keys.append(' ').append(screen.getPreference(i).getKey());
            }
            print("activity SettingsActivity" + keys);
        } else {
            print("intent " + intent.toUri(0));
            String action = intent.getAction();
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || Intent.ACTION_PICK.equals(action) || Intent.ACTION_CHOOSER.equals(action)) {
                mediaApp(intent);
            }
        }
    }

    /** The camera app answers image captures and the gallery picks; no camera app for videos. */
    private void installMediaApps() {
        Application app = RuntimeEnvironment.getApplication();
        gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * The camera app writes the next picture to the intent's output Uri; the gallery returns the
     * picked picture's Uri; from the chooser the user takes the camera when it has a picture to
     * take. Either cancels when it has none.
     */
    private void mediaApp(Intent request) {
        Intent app = request;
        if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
            Parcelable[] cameras = request.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            app = cameraPicture != null && cameras != null && cameras.length > 0 ? (Intent) cameras[0]
                    : request.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        int resultCode = Activity.RESULT_CANCELED;
        Intent result = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(app.getAction()) && cameraPicture != null) {
            Uri output = app.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream to = main.get().getContentResolver().openOutputStream(output)) {
                Files.copy(cameraPicture.toPath(), to);
                resultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                print("camera failed " + e);
            }
            cameraPicture = null;
        } else if (Intent.ACTION_PICK.equals(app.getAction()) && pickedPicture != null) {
            result = new Intent().setData(pickedPicture);
            resultCode = Activity.RESULT_OK;
            pickedPicture = null;
        }
        print("activity result " + resultCode + (result == null ? "" : " " + result.getData()));
        shadowOf(main.get()).receiveResult(request, resultCode, result);
    }

    /** The camera app takes this picture at the next capture. */
    public void camera(File picture) {
        cameraPicture = picture;
    }

    /** The picture goes onto the device; the gallery's user picks it at the next pick. */
    public void pick(File picture) throws Exception {
        pickedPicture = gallery.add(picture);
    }

    /**
     * Points the scanner's camera at the picture; its user presses the back button once a code
     * shows. "back": the camera sees nothing and the user presses the back button at once.
     */
    public void scan(String picture) {
        scanBack = picture.equals("back");
        if (scanBack) {
            System.clearProperty(Camera.FRAMES_PROPERTY);
        } else {
            System.setProperty(Camera.FRAMES_PROPERTY, new File(picture).getAbsolutePath());
        }
    }

    /** The user refuses the permission (e.g. CAMERA) from now on. */
    public void deny(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                permission.contains(".") ? permission : "android.permission." + permission);
    }

    /** Reads commands (see README) and prints what comes back, until the input ends. */
    public void serve(InputStream in) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = input.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("\u0004");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                pump();
                continue;
            }
            if (line.equals("\u0004")) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                out.println("error " + e);
            }
        }
        pump();
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "GET": case "POST": case "PUT": case "DELETE":
                Answer answer = request(words[0], words[1], words.length > 2 ? words[2] : null);
                out.println(answer);
                answer.headers.forEach((name, value) -> {
                    if (name.equalsIgnoreCase("tile-names")) {
                        out.println("header " + name + ": " + value); // how a tile body splits
                    }
                });
                break;
            case "later": case "page": {
                String[] call = line.split("\\s+", 4);
                String body = call.length > 3 ? call[3] : null;
                if (words[0].equals("later")) {
                    requestLater(call[1], call[2], body);
                } else {
                    out.println(pageRequest(call[1], call[2], body));
                }
                break;
            }
            case "server":
                out.println("server " + StubServer.start(new File(System.getProperty("stubserver.data", "stubs/data"))).authority());
                break;
            case "network":
                network(words[1].equals("on"));
                break;
            case "login":
                login(words[1]);
                break;
            case "back":
                back();
                break;
            case "view":
                String[] data = words.length > 2 ? words[2].split("\\s+", 2) : null;
                view(words[1], data == null ? null : data[0], data == null ? null : data[1]);
                break;
            case "install":
                install(words[1]);
                break;
            case "wait":
                waitFor(Long.parseLong(words[1]));
                break;
            case "camera":
                camera(new File(words[1]));
                break;
            case "pick":
                pick(new File(words[1]));
                break;
            case "scan":
                scan(words[1]);
                break;
            case "deny":
                deny(words[1]);
                break;
            case "copy":
                out.println("copied " + copyToDevice(new File(words[1]), words[2]));
                break;
            case "config":
                server.configuration.setProperty(words[1], words[2]);
                break;
            case "alarm":
                alarm(words.length > 1 && words[1].equals("background"));
                break;
            case "rotate":
                rotate(words[1].equals("landscape"));
                break;
            case "proximity":
                proximity(Float.parseFloat(words[1]));
                break;
            case "lowmemory":
                main.get().onLowMemory();
                pump();
                break;
            case "trimmemory":
                main.get().onTrimMemory(Integer.parseInt(words[1]));
                pump();
                break;
            case "storage":
                storage(words[1].equals("low"));
                break;
            case "menu":
                shadowOf(main.get()).clickMenuItem(main.get().getResources().getIdentifier(words[1], "id", main.get().getPackageName()));
                pump();
                break;
            case "grant": case "revoke":
                permission(words[0].equals("grant"), words[1]);
                break;
            default:
                out.println("unknown command " + words[0]);
        }
    }

    /** A request as the WebView hands it to its client. */
    private static final class PageRequest implements WebResourceRequest {
        private final String method;
        private final android.net.Uri url;
        private final Map<String, String> headers;

        PageRequest(String method, String url, Map<String, String> headers) {
            this.method = method;
            this.url = android.net.Uri.parse(url);
            this.headers = headers;
        }

        @Override public android.net.Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return method; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }

    /** What the app answered. */
    public static final class Answer {
        public final int status;
        public final Map<String, String> headers;
        public final byte[] body;

        Answer(WebResourceResponse response) throws Exception {
            status = response.getStatusCode();
            headers = response.getResponseHeaders() == null ? new HashMap<>() : response.getResponseHeaders();
            body = response.getData() == null ? new byte[0] : response.getData().readAllBytes();
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            try {
                return "< " + status + " " + StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(body));
            } catch (CharacterCodingException e) {
                return "< " + status + " base64:" + Base64.getEncoder().encodeToString(body);
            }
        }
    }
}
