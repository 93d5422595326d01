package ixnozo.ge.com.referenceapplication;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ge.dig.sws.grid.enums.WaitState;
import com.ge.dig.sws.grid.platform.CustomSchemeHandler;
import com.ge.dig.sws.grid.platform.WaitStateModel;
import com.ge.dig.sws.grid.platform.WindowView;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rentavia.logs.adapter.MEWebViewAdapter;

/**
 * The platform's window onto the app's WebView. The platform calls it from worker threads, so
 * everything that touches the WebView or the screen is posted to the UI thread.
 */
public class MobileWebView implements WindowView {
    private static final Logger log = LoggerFactory.getLogger(MobileWebView.class);

    private final WebView webView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile WaitStateModel waitState = new WaitStateModel(WaitState.NotWaiting, null);

    /**
     * Must be called on the UI thread. Console messages of the web app go to the app's log.
     */
    public MobileWebView(WebView webView) {
        this.webView = webView;
        final MEWebViewAdapter consoleAdapter = new MEWebViewAdapter();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleAdapter.log(consoleMessage);
                return true;
            }
        });
    }

    /**
     * The options describe the page for the platform; a WebView loads by URL alone.
     */
    @Override
    public void loadURL(final String url, Map options) {
        uiHandler.post(() -> webView.loadUrl(url));
    }

    @Override
    public void showDialog(final String title, final String message, final String buttonTitle) {
        uiHandler.post(() -> new AlertDialog.Builder(webView.getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle, null)
                .show());
    }

    /**
     * The reply is a ready-made script that hands the notification to the web app.
     */
    @Override
    public void receiveAppNotification(final String replyJSONString) {
        uiHandler.post(() -> webView.evaluateJavascript(replyJSONString, null));
    }

    @Override
    public WaitStateModel waitState() {
        return waitState;
    }

    /**
     * A null model is ignored, so waitState() never returns null.
     */
    @Override
    public void updateWaitState(WaitStateModel waitState) {
        if (waitState != null) {
            this.waitState = waitState;
        }
    }

    /**
     * Opens a URL with the device's own handler for its scheme, e.g. the mail app for mailto:.
     */
    @Override
    public CustomSchemeHandler customSchemeHandler() {
        return new CustomSchemeHandler() {
            /** True when an app on the phone opens URLs of this scheme. */
            @Override
            public boolean canHandleURLScheme(URI uri) {
                return uri != null && uri.getScheme() != null
                        && viewIntent(uri).resolveActivity(webView.getContext().getPackageManager()) != null;
            }

            @Override
            public void openURLScheme(URI uri) {
                try {
                    webView.getContext().startActivity(viewIntent(uri));
                } catch (ActivityNotFoundException e) {
                    log.warn("No application can open {}", uri, e);
                }
            }
        };
    }

    private static Intent viewIntent(URI uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
