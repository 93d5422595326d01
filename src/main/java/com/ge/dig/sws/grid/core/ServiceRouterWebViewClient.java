/*
 * Intercepts WebView traffic. Requests whose URL the RequestProcessor accepts are answered by that
 * processor instead of the network. A request for pmapi.js is served from the app's assets, and
 * anything else gets the default WebView handling. The page start, resource load and page finish
 * callbacks each try to add a script tag that loads pmapi.js into HTML pages. They share a queue
 * of URLs so that a second check or injection is not started for a URL while one is pending.
 * Authentication callback URLs go to the processor instead of being loaded.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.URLResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * RequestProcessor makes sure all requests are routed though the ServiceRouter in the SDK so we
 * filter out any intercepted requests made from the webview to endpoints served by the platform
 * and route them to the platform.
 */
public class ServiceRouterWebViewClient extends WebViewClient {

	/**
	 * Header carrying the request body as Base64 of URL-encoded text, because an intercepted
	 * request exposes no body. It is blanked before the headers reach the processor.
	 */
	private static final String ProcessHeader = "pmapi-body";

	RequestProcessor requestProcessor = new RequestProcessor(PlatformImpl.getInstance());
	/**
	 * URLs with a bridge check or injection in flight. An entry leaves the queue when the check
	 * finds the bridge already present or the injection script returns.
	 */
	private LinkedBlockingDeque<String> bridgeQueue = new LinkedBlockingDeque<>();

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

		String url = request.getUrl().toString();
		if (requestProcessor.canProcessRequest(url)) {
			String method = request.getMethod();
			Map<String, String> requestHeaders = request.getRequestHeaders();
			String requestBody = decodeBase64URLComponent(requestHeaders.get(ProcessHeader));
			requestHeaders.put(ProcessHeader, "");

			URLResponse urlResponse = requestProcessor.processRequest(url, method, requestBody, requestHeaders);
			if (urlResponse != null) {
				return new AndroidWebResource(urlResponse);
			}
			
			IxnozoSDKLogger.trace(this, "shouldInterceptRequest response to: " + "url: " + request.getUrl()
			        + " with status: " + -1);
			
			// A null data stream gives the page an empty plain-text response, so the request never
			// reaches the network even when the processor returns nothing.
			return new WebResourceResponse("text/plain", "UTF-8", null);
		} else if ("pmapi.js".equals(request.getUrl().getLastPathSegment())) {
			try {
				// If the asset cannot be opened, the IOException is swallowed and the request
				// falls through to the default handling below.
				return new WebResourceResponse("text/javascript", "UTF-8", loadInputStream(view.getContext()));
			} catch (IOException e) {
				// default to web view shouldInterceptRequest implementation
			}
		}
		return super.shouldInterceptRequest(view, request);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning true stops the WebView from loading the callback URL itself. The processor's
	    // result is not used here.
	    if (requestProcessor.urlIsAuthenticationCallback(url)) {
            requestProcessor.processRequest(url, "GET", null, null);
            return true;
        }
	    return super.shouldOverrideUrlLoading(view,url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		injectJavaScriptBridgeIfNotLoaded(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap bitmap) {
		super.onPageStarted(view, url, bitmap);
		injectJavaScriptBridgeIfNotLoaded(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		injectJavaScriptBridgeIfNotLoaded(view, url);
	}

	/**
	 * Synchronized because several lifecycle callbacks for the same page can arrive here; a URL
	 * already queued is skipped. For example, index.html is checked once even though three
	 * callbacks fire for it.
	 */
	synchronized private void injectJavaScriptBridgeIfNotLoaded(final WebView view, final String url) {
		// We only care about injecting bridge into html pages.
		if (url != null && url.contains(".html")) {
			// check if we're already injecting context into this url, as this is called multiple times per url.
			if (!bridgeQueue.contains(url)) {
				bridgeQueue.add(url);
				// The check runs asynchronously, so the URL must stay queued until the callback
				// decides; removing it earlier would let the next lifecycle event start a second
				// injection.
				view.evaluateJavascript("document.getElementById('pmapiJSBridge') != null", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String isBridgeInjected) {
						// evaluateJavascript hands back the JSON result as a string, so "true"
						// parses to true and "false" or "null" parse to false.
						boolean isLoaded = isBridgeInjected != null && Boolean.valueOf(isBridgeInjected);
						IxnozoSDKLogger.trace(this, "Javascript bridge is " + ((isLoaded) ? "" : "not ") + "loaded");
						// Only inject the js bridge if the web page has not loaded it yet
						if (isLoaded) {
							bridgeQueue.remove(url);
						} else {
							IxnozoSDKLogger.trace(this, "loading javascript bridge");
							injectBridgeIntoPage(view, url);
						}
					}
				});
			}
		}
	}

	/**
	 * Reverses the header encoding: Base64 to UTF-8 text, then URL-decoding. A missing header
	 * gives null.
	 */
	private String decodeBase64URLComponent(String base64String) {
		if (base64String == null) {
			return null;
		}
		try {
			byte[] decoded = Base64.decode(base64String, Base64.DEFAULT);
			return URLDecoder.decode(new String(decoded, "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			IxnozoSDKLogger.error(this, "could not decode request Body");
			return null;
		}
	}

	/**
	 * Appends a script tag loading pmapi.js to the page body.
	 */
	private void injectBridgeIntoPage(final WebView view, final String url) {
		String pmapiJS = "(function() {"
				+ "var parent = document.getElementsByTagName('body').item(0);"
				+ "var script = document.createElement('script');"
				+ "script.setAttribute('src', 'pmapi.js');"
				+ "script.setAttribute('id', 'pmapiJSBridge');"
				+ "parent.appendChild(script)"
				+ "})()";
		// The URL is removed only once this script returns, which keeps later lifecycle events
		// from appending a second script tag meanwhile.
		view.evaluateJavascript("javascript:" + pmapiJS, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				bridgeQueue.remove(url);
			}
		});
		IxnozoSDKLogger.trace(this, "javascript bridge loaded into webview");
	}

	InputStream loadInputStream(Context context) throws IOException {
		return context.getAssets().open("www/pmapi.js");
	}
}
