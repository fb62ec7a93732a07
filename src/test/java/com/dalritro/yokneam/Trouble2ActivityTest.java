/*
 * Checks Trouble2Activity against a fixed profile and a controlled location service. setUp saves a
 * name, a phone, and contacts 1 and 3 with contact 2 empty; it turns GPS on, turns the network
 * provider off and claims telephony. Each test sets a GPS fix or a provider state before opening
 * the screen. It then waits with Host.until for the address or the SMS intent, since both come
 * from background work through the server HttpPoster is pointed at.
 */
package com.dalritro.yokneam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the distress alert screen, its address lookup and the alert SMS. */
@RunWith(RobolectricTestRunner.class)
public class Trouble2ActivityTest {

    LocationManager locations;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // commit writes synchronously, so the profile is in the Yoqneam preferences before any
        // screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Yoqneam", Context.MODE_PRIVATE).edit()
                .putString("fname", "דנה").putString("lname", "לוי").putString("phone", "0501234567")
                .putString("etContactPhone1", "0521111111").putString("etContactPhone2", "")
                .putString("etContactPhone3", "0533333333").commit();
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the network provider off, GPS is the only source, so a test that also turns GPS off
        // reaches the case with no provider.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix becomes the last known GPS location that the screen can read.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static Trouble2Activity open() {
        return Robolectric.buildActivity(Trouble2Activity.class).setup().get();
    }

    static String dialogTitle() {
        // alertTitle is the title view inside the AlertDialog layout, so the title is read exactly
        // as shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void alertSendsTheAddressAndShortLinkToTheContactsAndShowsTheResult() throws Exception {
        fixAt(32.6591, 35.1051);
        Trouble2Activity activity = open();
        // The street address is looked up from the fix in the background; until returns once
        // address is non-null.
        assertEquals("שדרות יצחק רבין 10, יקנעם עילית", Host.until(() -> activity.address));
        activity.findViewById(R.id.alert).performClick();
        ShadowActivity.IntentForResult sms = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        // Contact 2 is empty and left out, so the SMS goes to contacts 1 and 3 joined by a comma.
        assertEquals(Uri.parse("smsto:0521111111,0533333333"), sms.intent.getData());
        // The loading overlay is hidden by the time the SMS intent is started.
        assertEquals(View.GONE, activity.progressDialog.view.getVisibility());
        String body = sms.intent.getStringExtra("sms_body");
        String prefix = "דנה לוי נמצא במצוקה במקום שדרות יצחק רבין 10, יקנעם עילית.  פרטים נוספים: ";
        assertTrue(body, body.startsWith(prefix));
        // The shorten request, as recorded by the server under its path, carried no secret
        // parameter.
        assertFalse(Host.services.lastParams.get("/v3/shorten").containsKey("secret"));

        HttpURLConnection shortLink = (HttpURLConnection) new URL(body.substring(prefix.length())).openConnection();
        // Redirects are not followed, so the 301 and its Location header can be read. The short
        // link must lead to alert.php with the encoded name, phone and address and the fix's
        // latitude and longitude.
        shortLink.setInstanceFollowRedirects(false);
        assertEquals(301, shortLink.getResponseCode());
        assertEquals("https://forms.city.example/app/alert.php?name=" + Uri.encode("דנה לוי") + "&phone=0501234567&location="
                + Uri.encode("שדרות יצחק רבין 10, יקנעם עילית") + "&lat=32.6591&lon=35.1051", shortLink.getHeaderField("Location"));

        // RESULT_OK from the SMS screen gives one dialog title and RESULT_CANCELED gives the
        // other.
        shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertEquals("אות המצוקה נשלח בהצלחה!", dialogTitle());
        shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);
        assertEquals("אות המצוקה לא נשלח", dialogTitle());
    }

    @Test
    public void withoutAFixTheFallbackAddressAndNoLink() throws Exception {
        Trouble2Activity activity = open();
        // Without a fix, the fallback address is set at once and no location dialog appears, since
        // GPS is on. The SMS body then ends after the address, with no link.
        assertEquals("לא ידוע", activity.address);
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.alert).performClick();
        ShadowActivity.IntentForResult sms = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("דנה לוי נמצא במצוקה במקום לא ידוע. ", sms.intent.getStringExtra("sms_body"));
    }

    @Test
    public void aFixFarFromEveryStreetGivesAnEmptyAddress() throws Exception {
        fixAt(31.0, 34.0);
        Trouble2Activity activity = open();
        // A fix that matches no street yields an empty address, not the fallback text.
        assertEquals("", Host.until(() -> activity.address));
    }

    @Test
    public void bothProvidersOffShowTheSettingsDialogAndComingBackRetries() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Trouble2Activity activity = open();
        // With both providers off, the screen shows a dialog whose positive button opens the
        // location settings for a result.
        assertEquals("לא ניתן לאתר את מיקומך", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fixAt(32.6531, 35.1111);
        // address is reset so that until waits for the new lookup instead of returning the old
        // value.
        activity.address = null;
        // Even a cancelled return from settings makes the screen try again, and this time it finds
        // the new fix.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("היובלים 5, יקנעם עילית", Host.until(() -> activity.address));
    }

    @Test
    public void aGrantedPermissionRetries() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(32.6621, 35.0991);
        Trouble2Activity activity = open();
        // With the permission refused, opening the screen asks for ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.address = null;
        // The result is delivered by hand with the request's own code, since Robolectric does not
        // answer permission requests itself.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("הזית 3, יקנעם עילית", Host.until(() -> activity.address));
    }

    @Test
    public void aDeniedPermissionIsNotAskedAgainOnResume() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Trouble2Activity> screen = Robolectric.buildActivity(Trouble2Activity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.get().onRequestPermissionsResult(asked.requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().resume();
        // assertSame proves that resuming after a refusal made no new request; the address stays
        // the fallback.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
        assertEquals("לא ידוע", screen.get().address);
    }

    @Test
    public void locationUpdatesStopOnPauseAndStartAgainOnResume() {
        ActivityController<Trouble2Activity> screen = Robolectric.buildActivity(Trouble2Activity.class).setup();
        // setup registers exactly one location listener; pause removes it and resume registers it
        // again.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        screen.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        screen.resume();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void withoutTelephonyTheButtonOnlyToasts() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Trouble2Activity activity = open();
        activity.findViewById(R.id.alert).performClick();
        assertEquals("לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל", ShadowToast.getTextOfLatestToast());
        // Without telephony the button only shows the toast and starts no SMS screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void btn2ReturnsToTheForm() {
        Trouble2Activity activity = open();
        activity.findViewById(R.id.btn2).performClick();
        // btn2 opens TroubleActivity and finishes this screen.
        assertEquals(TroubleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
