/*
 * Shows a login page in a WebView: loads the URL passed in the "url" extra with JavaScript on,
 * sends page traffic through a ServiceRouterWebViewClient, and reports a decline if the user backs
 * out. The WebView is looked up again in onDestroy and torn down there.
 */
package ixnozo.ge.com.referenceapplication;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ge.dig.sws.grid.core.PlatformImpl;
import com.ge.dig.sws.grid.core.RequestProcessor;
import com.ge.dig.sws.grid.core.ServiceRouterWebViewClient;

import rentavia.common.RentaviaProperties;

public class AuthenticationActivity extends Activity {

    /**
     * Result code sent when the user leaves with back. The value 2 differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so the caller can tell a declined login from the other outcomes.
     */
    public static final int AUTHENTICATION_DECLINED = 2;
    RequestProcessor requestProcessor = new RequestProcessor(PlatformImpl.getInstance());

    private static final RentaviaProperties properties = RentaviaProperties.instance();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication_activity);

        WebView authenticationWebView = findViewById(R.id.authenticationWebView);
        authenticationWebView.getSettings().setJavaScriptEnabled(true);
        authenticationWebView.getSettings().setAllowContentAccess(true);
        authenticationWebView.getSettings().setAllowFileAccess(true);
        authenticationWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        authenticationWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        authenticationWebView.setWebViewClient(new ServiceRouterWebViewClient());

        String url = getIntent().getStringExtra("url");

        authenticationWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The launching intent itself is returned as the result data, so the caller gets back the
        // same extras it sent, including "url".
        setResult(AUTHENTICATION_DECLINED, getIntent());
        finish();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        WebView authenticationWebView = findViewById(R.id.authenticationWebView);
        if (authenticationWebView != null) {
            // The client is detached before destroy so that it gets no more callbacks while the
            // WebView is being torn down.
            authenticationWebView.setWebViewClient(null);
            authenticationWebView.removeAllViews();
            authenticationWebView.destroy();
        }
    }
}
