/*
 * Test helper shared by the test classes: start prepares the Robolectric environment for a test,
 * and until polls for a result produced off the main thread. services is static, so the first
 * start creates the OutsideServices server and points HttpPoster at it through the
 * httpposter.server system property. Later calls reuse both.
 */
package com.dalritro.yokneam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.OutsideServices;

/**
 * Does the host's part that Robolectric leaves out: grants the manifest's permissions, starts its
 * content providers, and serves the outside services from the stand-in that HttpPoster is pointed at.
 */
final class Host {

    static OutsideServices services;

    static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        // Grants every permission the manifest requests; tests that need a refusal revoke one
        // afterwards with denyPermissions.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        for (ProviderInfo provider : info.providers) {
            // Each provider is created and attached under its manifest authority, as the system
            // would do before the app runs.
            Robolectric.setupContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        if (services == null) {
            services = new OutsideServices();
            System.setProperty("httpposter.server", services.address());
        }
    }

    /** Runs the main looper until the value is there, as the app's background tasks hand it on. */
    static <T> T until(Supplier<T> value) throws InterruptedException {
        // 500 passes with a 20 ms sleep give the ten seconds the error names. The main looper is
        // idled before each check so posted callbacks run, and the first non-null value is
        // returned.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing came in 10 s");
    }
}
