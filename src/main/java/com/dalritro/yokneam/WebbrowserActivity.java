/*
 * Adds a header bar over BrowserActivity's page. super.onCreate loads the page first; then the
 * toolbar is shown with the top_bar2 header, whose back button finishes the screen. Finally the
 * title chrome client and a pull-to-reload listener are attached.
 */
package com.dalritro.yokneam;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.links.ReloadRefreshListener;
import app.links.TitleChromeClient;

/**
 * The page of a webbrowser=1 link, with the page's title in a header bar; a pull reloads it.
 */
public class WebbrowserActivity extends BrowserActivity {

    public View headerView;
    public Boolean RefArticle = Boolean.FALSE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        // Inflated with no parent, so it gets the toolbar's default layout params when
        // toolbar.addView adds it.
        headerView = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(headerView);
        headerView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A WebView holds one chrome client, so this replaces any client set during
        // super.onCreate.
        webView.setWebChromeClient(new TitleChromeClient(this));
        ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).setOnRefreshListener(new ReloadRefreshListener(this));
    }
}
