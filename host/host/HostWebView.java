package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Robolectric's WebView runs no page: this shadow keeps every URL the app loads and every script
 * it evaluates, in order, so the host can show what the page would have been given.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** "load <url>" and "js <script>" lines, oldest first. */
    public static final ConcurrentLinkedQueue<String> EVENTS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // A phone runs the app in "/": a file URL it made from a relative path is rooted there.
        String workingDir = new File("").toURI().toString();
        url = url.startsWith(workingDir) ? "file:///" + url.substring(workingDir.length()) : url;
        EVENTS.add("load " + url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        EVENTS.add("js " + script);
        super.evaluateJavascript(script, callback);
    }
}
