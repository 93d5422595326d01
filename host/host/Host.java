package host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ixnozo.ge.com.referenceapplication.AuthenticationActivity;
import ixnozo.ge.com.referenceapplication.MainActivity;
import ixnozo.ge.com.referenceapplication.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part around MainActivity under Robolectric: the phone that starts it, the
 * WebView that sends the page's requests through the app's own client, the browser that shows
 * the login page, and the user who grants the permissions the manifest asks for.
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
    /** Requests sent by requestLater, not answered yet. */
    private final Map<FutureTask<WebResourceResponse>, String> later = new java.util.concurrent.ConcurrentHashMap<>();
    private android.net.NetworkInfo network;
    /** Every line printed so far: loads, scripts, intents. */
    public final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Host(PrintStream out, Intent launch) {
        this.out = out;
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
                .putString("server_hostname", server.authority()).commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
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
        Activity front = login != null ? login.get() : main.get();
        front.onBackPressed();
        pump();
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
        } else {
            print("intent " + intent.toUri(0));
        }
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
                out.println(request(words[0], words[1], words.length > 2 ? words[2] : null));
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
            case "wait":
                waitFor(Long.parseLong(words[1]));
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
