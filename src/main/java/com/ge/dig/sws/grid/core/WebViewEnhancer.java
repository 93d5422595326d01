package com.ge.dig.sws.grid.core;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;

// Serves the bundled pmapi.js for requests to file:///getPmapiJS
public class WebViewEnhancer {

	public WebViewEnhancer(WebView webView) {
		// This replaces any client set on the view before.
		webView.setWebViewClient(new ServiceRouterWebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				if (request.getUrl().toString().equals("file:///getPmapiJS")) {
					InputStream inputStream = getClass().getClassLoader().getResourceAsStream("assets/www/pmapi.js");
					return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
				} else {
					return super.shouldInterceptRequest(view, request);
				}
			}
		});
	}
}
