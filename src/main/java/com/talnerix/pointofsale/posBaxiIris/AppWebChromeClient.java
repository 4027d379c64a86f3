package com.talnerix.pointofsale.posBaxiIris;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Chrome client of the page's WebView, which has multiple windows switched on: a new-window
 * request is answered with a transport WebView that only catches the URL and loads it in the
 * page's own WebView.
 */
public class AppWebChromeClient extends WebChromeClient {
	@Override
	public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		WebView newView = new WebView(view.getContext());
		newView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newView);
		resultMsg.sendToTarget();
		return true;
	}
}
