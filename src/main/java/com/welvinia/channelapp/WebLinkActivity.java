/*
 * Opens a URL in a full-screen WebView with JavaScript on; the URL comes from getUrl, which reads
 * the url extra set by createIntent and which subclasses can override.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app; links followed on it stay inside too.
 */
public class WebLinkActivity extends Activity {
    static Intent createIntent(Context context, String url) {
        return new Intent(context, WebLinkActivity.class).putExtra("url", url);
    }

    static void goToLink(Activity activity, String url) {
        activity.startActivity(createIntent(activity, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient, followed links would be handed to an outside browser; the
        // default client keeps them in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getUrl());
    }

    String getUrl() {
        return getIntent().getStringExtra("url");
    }
}
