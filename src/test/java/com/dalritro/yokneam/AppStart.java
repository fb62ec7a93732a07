/*
 * Boots the app as a device would. Host.start prepares the host side, the launcher activity is
 * found through the package manager's launch intent rather than named, and setup drives it to
 * resumed. The test asserts nothing and fails only if a step throws; otherwise it prints the
 * activity, its lifecycle state, the loaded url and whether the splash shows.
 */
package com.dalritro.yokneam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the host's part (Host), then the activity
 * that the manifest's MAIN/LAUNCHER intent resolves to, taken to resumed; prints what it shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so that permissions, providers and the
        // httpposter.server property are in place when onCreate runs.
        Host.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("outside services stand-in: " + Host.services.address());
        System.out.println("started: " + activity.getClass().getName()
                + " (" + ((LifecycleOwner) activity).getLifecycle().getCurrentState() + ")");
        // Null when the page was POSTed rather than loaded.
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash shows: " + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE));
    }
}
