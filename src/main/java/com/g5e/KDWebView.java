package com.g5e;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

/**
 * The web view of a native web window: placed in an AbsoluteLayout, with JavaScript and pop-up
 * windows on.
 */
@SuppressWarnings("deprecation")
public class KDWebView extends WebView {
	public KDWebView(Context context) {
		super(context);
		// Fills the parent from its top-left corner. These params only take effect inside an
		// AbsoluteLayout.
		setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// With both on, a page's window.open reaches the chrome client's onCreateWindow.
		settings.setSupportMultipleWindows(true);
	}

	/** A dialog holding the web view of a pop-up window. */
	public static class SubWindow extends Dialog {
		public final WebView webView;

		public SubWindow(Context context) {
			super(context, android.R.style.Theme_NoTitleBar);
			// The pop-up's view is also a KDWebView, so it can open pop-ups of its own.
			webView = new KDWebView(context);
			setContentView(webView);
		}
	}
}
