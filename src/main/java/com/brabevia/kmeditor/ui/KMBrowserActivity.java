/*
 * Shows a web page from the launching intent in a WebView, with home, back and forward buttons.
 * When the intent carries an id, it also logs a visit line on stop: the id, a session stamp, the
 * time since creation and the device id. onCreate wires the buttons, configures the WebView with
 * its two clients, and then loads the url. The chrome client's progress callback keeps the
 * navigation buttons in step with the page history.
 */
package com.brabevia.kmeditor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.DeviceUtils;
import app.util.Logger;
import app.util.StringUtils;

public class KMBrowserActivity extends BaseActivity implements View.OnClickListener {

	long startTime;
	String id, sessionId;
	WebView webView;

	TextView statusText;
	TextView loadingText;

	ImageView homeButton;
	ImageView backButton;
	ImageView forwardButton;

	/**
	 * This runs when a load reaches 100%, after the history for the new page is set. Home uses the
	 * same test as back because home steps back through the whole history.
	 */
	private void updateNavButtons() {
		if (homeButton != null)
			homeButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
		if (backButton != null)
			backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
		if (forwardButton != null)
			forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
	}

	private void closeBrowser() {
		finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_kmbrowser;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.goback) {
			closeBrowser();
		} else if (id == R.id.imgbtn1) {
			// This steps back until no history is left, which returns to the first page loaded in
			// this WebView.
			while (webView.canGoBack())
				webView.goBack();
		} else if (id == R.id.imgbtn2) {
			webView.goBack();
		} else if (id == R.id.imgbtn3) {
			webView.goForward();
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "UseCompatLoadingForDrawables"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.goback).setOnClickListener(this);
		// The views returned here are null-checked before use, both below and in updateNavButtons.
		homeButton = (ImageView) ViewUtil.setOnClickListener(this, R.id.imgbtn1, this);
		backButton = (ImageView) ViewUtil.setOnClickListener(this, R.id.imgbtn2, this);
		forwardButton = (ImageView) ViewUtil.setOnClickListener(this, R.id.imgbtn3, this);

		statusText = findViewById(R.id.tvstatus);
		loadingText = findViewById(R.id.tvloading);

		if (homeButton != null) {
			homeButton.setImageDrawable(getDrawable(R.drawable.home));
		}
		if (backButton != null) {
			backButton.setImageDrawable(getDrawable(R.drawable.move_left_press));
		}
		if (forwardButton != null) {
			forwardButton.setImageDrawable(getDrawable(R.drawable.move_right_press));
		}

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");

		setTitleText(TextUtils.isEmpty(title) ? "网页浏览" : title);

		// startTime and sessionId are set only when an id is given. reportVisit runs under the
		// same test, so it never reads them unset.
		if (!TextUtils.isEmpty(id)) {
			sessionId = StringUtils.getDateTime();
			startTime = System.currentTimeMillis();
		}

		webView = findViewById(R.id.webview);
		webView.getSettings().setCacheMode(2);
		webView.requestFocusFromTouch();

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.logPlain("WEB_FINISH:" + url);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.logPlain("WEB_START:" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Logger.logPlain("WEB错误：" + request.getUrl() + "->" + error.getDescription());
			}

			// App schemes are swallowed, everything else is loaded inside this WebView
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.logPlain("WEB:" + url);

				try {
					// A null url makes startsWith throw. The catch then returns true, so nothing
					// is loaded.
					if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("vmall://")
							|| url.startsWith("mailto:") || url.startsWith("tel:")) {
						return true;
					}

					if (url.startsWith("dianping://")) {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
				// Loading the url here and returning true keeps every other link inside this
				// WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// For example, 45 shows "45%". At 100 the text reads "100%" and the navigation
				// buttons are refreshed.
				if (newProgress < 100) {
					String progress = newProgress + "%";
					loadingText.setText(progress);
				} else if (newProgress == 100) {
					String progress = newProgress + "%";
					loadingText.setText(progress);
					updateNavButtons();
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				statusText.setText(title);
			}
		});

		webView.loadUrl(url);
	}

	@Override
	protected void onStop() {
		// onStop can run more than once, for instance after the activity returns from the
		// background. Each run logs a line, and because startTime is never reset, every duration
		// counts from onCreate.
		if (!TextUtils.isEmpty(id)) {
			reportVisit();
		}
		super.onStop();
	}

	private void reportVisit() {
		long endTime = System.currentTimeMillis();
		// This is the number of milliseconds between onCreate and this call.
		long duration = (endTime - startTime);

		Logger.logPlain("广告访问记录=" + id + "," + sessionId + "," + duration + "," + DeviceUtils.getDeviceId() + "");
	}
}
