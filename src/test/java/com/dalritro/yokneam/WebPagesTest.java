/*
 * Exercises MainActivity's WebView under Robolectric by calling the WebViewClient and
 * WebChromeClient it installed directly, since nothing is really loaded. setUp clears the push
 * stub's static id and observer before building the activity, so each test starts with no push id
 * and nothing registered. Tests that want an id set it before firing onPageFinished. The checks
 * cover the splash and the push step after the home page loads, the refresh indicator and
 * pull-to-refresh, link handling, and the file chooser's permission request, chooser intent and
 * the three kinds of result.
 */
package com.dalritro.yokneam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.links.UrlRouter;

import com.onesignal.k3_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 3: the start, the pages in their WebViews, and a page's file upload. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    MainActivity activity;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // These fields are static and outlive a test, so they are reset before the activity is
        // built; an id or observer left by an earlier test would otherwise change the next test's
        // outcome.
        k3_2.q().a = null;
        k3_2.observer = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.webView;
        // The client comes from the shadow so that tests can fire page events themselves;
        // onPageStarted and onPageFinished run only when called here.
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void startShowsTheSplashUntilTheHomePageHasLoadedThenRegistersForPush() {
        assertEquals(MainActivity.HOME_PAGE, shadowOf(web).getLastLoadedUrl());
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // No push id is known at the first finished load, so the activity registers itself through
        // k3_2.e, which this stub only stores as observer.
        client.onPageFinished(web, MainActivity.HOME_PAGE);
        assertEquals(View.GONE, splash.getVisibility());
        assertSame(activity, k3_2.observer);
    }

    @Test
    public void aKnownPushIdIsSaved() {
        // With an id already present when the home page finishes, the id is stored under
        // push_token and the activity registers no observer.
        k3_2.q().a = "push-id-1";
        client.onPageFinished(web, MainActivity.HOME_PAGE);
        assertEquals("push-id-1", UrlRouter.getAppPreferences(activity).getString("push_token", null));
        assertNull(k3_2.observer);
    }

    @Test
    public void indicatorRunsWhileLoadingAndPullReloads() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        client.onPageStarted(web, MainActivity.HOME_PAGE, null);
        assertTrue(swipe.isRefreshing());
        client.onPageFinished(web, MainActivity.HOME_PAGE);
        assertFalse(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(swipe.isEnabled());
        // A finished load of this pdf address disables pulling, where the home page's load left it
        // enabled.
        client.onPageFinished(web, "https://forms.municipality.example/a.pdf");
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void aPagesLinksGoThroughHandleLink() {
        // True means the WebView doesn't load the tel: address itself; the activity opens the
        // dialer with ACTION_DIAL, which needs no call permission.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:049599999"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fileUploadAsksPermissionsThenHandsTheChosenFileOrPhotoOrNullToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // With the camera denied, the first call only requests CAMERA and returns false, the
        // platform's sign that the callback will not be invoked for this call.
        assertFalse(chrome.onShowFileChooser(web, received::add, null));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered for ACTION_IMAGE_CAPTURE and the pictures folder is
        // created, so that building the chooser can find a camera and a place for the photo file.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        Uri picked = Uri.parse("content://media/external/images/7");
        assertTrue(chrome.onShowFileChooser(web, received::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult below hands the result back under this same request code.
        assertEquals(1, chooser.requestCode);
        // The chooser wraps a GET_CONTENT picker as EXTRA_INTENT and offers the camera capture as
        // its first initial intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // A result carrying data gives the page that one Uri in a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chrome.onShowFileChooser(web, received::add, null);
        // getNextStartedActivity pops the chooser intent this call started. RESULT_OK with no data
        // is taken as a photo, so the page receives the path kept in UrlRouter.pendingPhotoPath.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(Uri.parse(UrlRouter.pendingPhotoPath), received.get(1)[0]);

        chrome.onShowFileChooser(web, received::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancel gives the page null rather than an empty array, and the stored callback is
        // cleared afterwards.
        assertNull(received.get(2));
        assertNull(UrlRouter.filePathCallback);
    }
}
