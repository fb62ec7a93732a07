/*
 * The launcher screen always loads HOME_PAGE, whatever the intent carries. It shows the splash
 * view once BrowserActivity has set the layout.
 */
package com.dalritro.yokneam;

import android.os.Bundle;
import android.view.View;

import app.links.UrlRouter;

/**
 * The launcher: the home page under a splash, which UrlRouter hides once the page has loaded.
 */
public class MainActivity extends BrowserActivity {

    public static final String HOME_PAGE = "https://forms.municipality.example/app/?app=1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which calls setContentView; before that call the splash view
        // cannot be found.
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
    }

    @Override
    public String pageUrl() {
        return HOME_PAGE;
    }

    public void savePushToken(String token) {
        // apply writes in the background; the token is kept under push_token in UrlRouter's app
        // preferences.
        UrlRouter.getAppPreferences(this).edit().putString("push_token", token).apply();
    }
}
