/*
 * Hosts one WebView whose address comes from pageUrl, which subclasses override. onCreate sets the
 * layout, lets UrlRouter configure the WebView, and then either POSTs or loads. onActivityResult
 * answers the file chooser callback that UrlRouter keeps in its static filePathCallback, then
 * clears it.
 */
package com.dalritro.yokneam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.links.UrlRouter;

import java.nio.charset.StandardCharsets;

/**
 * Shows a page in the app: the "url" extra, POSTed with the "postData" extra when that is not
 * empty. Its links go through UrlRouter.
 */
public class BrowserActivity extends AppCompatActivity {

    /**
     * Public so that subclasses and tests can reach the WebView once onCreate has run.
     */
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView);
        // Configured before the first load, so links in the first page already go through
        // UrlRouter.
        UrlRouter.setupWebView(webView, this, false);
        String postData = getIntent().getStringExtra("postData");
        // A null or empty postData falls back to a plain load of the same url.
        if (postData != null && !postData.isEmpty()) {
            webView.postUrl(pageUrl(), postData.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(pageUrl());
        }
    }

    public String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    /**
     * Hands the file chooser's result (request 1 of setupWebView) to the page: the picked file,
     * else the camera photo, or null when cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || UrlRouter.filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            Uri picked = data != null && data.getData() != null ? data.getData() : Uri.parse(UrlRouter.pendingPhotoPath);
            result = new Uri[]{picked};
        }
        UrlRouter.filePathCallback.onReceiveValue(result);
        // Cleared after answering, so a later result with request code 1 cannot answer the same
        // chooser twice.
        UrlRouter.filePathCallback = null;
    }
}
