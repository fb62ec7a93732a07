/*
 * Runs a distress screen. On each resume it reads the device's last known location and starts a
 * reverse geocode that fills the address text in the background. Pressing the alert button builds
 * a link with the saved name, phone, address and coordinates, and shortens it over HTTP. It then
 * opens the SMS app, addressed to the saved contacts, with a prefilled message. The static
 * instance, address, lastLocation and progressDialog are shared between the activity and its two
 * AsyncTasks. onCreate must set instance and progressDialog before onResume or any alert uses
 * them, and sendAlert uses whatever address holds at the moment of the click.
 */
package com.dalritro.yokneam;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.links.HttpPoster;
import app.links.LoadingDialog;
import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trouble2Activity extends AppCompatActivity implements LocationListener {

    /**
     * Written by requestLocation (fallback text) and by GeocodeTask on its background thread. It
     * is read when the alert link and SMS message are built.
     */
    public String address;
    public LoadingDialog progressDialog;
    /**
     * Set in onCreate. Dialogs, both tasks and NoSmsClickListener use it as their context, so none
     * of them may run before onCreate.
     */
    public static Trouble2Activity instance;
    /**
     * False only when both the GPS and network providers are off, which is the one case where
     * requestLocation offers the location settings screen.
     */
    public Boolean locationEnabled;
    /**
     * Null when no fix was found. It decides whether the coordinates and the short link go into
     * the alert.
     */
    public Location lastLocation;
    /** Set when the user denies the location permission, so that onResume does not ask again. */
    public boolean locationPermissionDenied;

    /**
     * 254 and 255 come back through onRequestPermissionsResult; 99 comes back through
     * onActivityResult after the location settings screen closes, 355 after the SMS app.
     */
    final static int MY_PERMISSIONS_REQUEST = 254;
    final static int GPS_REQUEST = 99;
    final static int MY_LOCATION_PERMISSIONS_REQUEST = 255;
    final static int SMS_RETURN_CODE = 355;
    /**
     * Wraps the base context with ViewPump so that the Calligraphy interceptor configured in
     * onCreate can set the font on views inflated by this activity.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    /**
     * GPS_REQUEST retries the lookup whatever resultCode the settings screen returns.
     * SMS_RETURN_CODE picks the success or failure dialog, and any other request code is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_REQUEST) {
            requestLocation();

        } else {
            if (requestCode == SMS_RETURN_CODE) {
                String msg;
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                // Only RESULT_OK counts as sent; a cancel or any other code shows the not-sent
                // dialog.
                if (resultCode==RESULT_OK)  {
                    msg = "אות המצוקה נשלח בהצלחה!";
                    builder.setTitle(msg)
                    .setPositiveButton("אישור", new SuccessDialogListener())
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    msg = "אות המצוקה לא נשלח";
                    builder.setTitle(msg)
                            .setPositiveButton("אישור", new FailureDialogListener())
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }
    }

    /**
     * The updates requested in requestLocation arrive here and are ignored. Location comes only
     * from getLastKnownLocation.
     */
    @Override
    public final void onLocationChanged(Location location) {

    }

    @Override
    public final void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public final void onProviderEnabled(String s) {
    }

    @Override
    public final void onProviderDisabled(String s) {

    }

    /**
     * Fills lastLocation from the last known fix and starts a reverse geocode. Without the
     * permission it only requests it, unless the user has denied it on this screen, and
     * onRequestPermissionsResult calls back here on grant.
     * Whenever no fix is found, address gets the fallback text.
     */
    public final void requestLocation() {
        Location location = null;
        // Starting at true means the no-permission branch never shows the settings dialog. It
        // leaves location null, so address just gets the fallback.
        locationEnabled = true;

        // Below API 23 permissions are granted at install time, so the check is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!locationPermissionDenied) {
                ActivityCompat.requestPermissions(
                        Trouble2Activity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_LOCATION_PERMISSIONS_REQUEST);
            }
        } else {
            try {
                locationEnabled = true;

                // Goes through the static instance, so onCreate must have run.
                LocationManager locationManager = (LocationManager) instance.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                // getting GPS status

                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With both providers off there is nothing to query. The flag set here makes the
                // code below show the settings dialog.
                if (!isGPSEnabled && !isNetworkEnabled) {
                    locationEnabled = false;
                } else {
                    if (isGPSEnabled) {
                        // Asks for updates at most every 10 ms and 1 m, which keeps the provider
                        // active while the screen is shown. onPause removes them.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                10,
                                1, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        // May return null when the GPS provider has no cached fix.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if (isNetworkEnabled) {
                        // The network provider is consulted only when GPS gave no fix, so a GPS
                        // fix always takes priority.
                        if (location==null) {
                            locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                10,
                                1, this);
                            Log.d("Network", "Network");
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        lastLocation = location;
        if(location!=null) {
            // address keeps its previous value until the task finishes. An alert sent in between
            // uses that older value.
            new GeocodeTask().execute(lastLocation);

        } else {
            if (!locationEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle("לא ניתן לאתר את מיקומך")
                        .setMessage("כדי שנוכל לאתר את מיקומך, אנא הפעל את שירותי המיקום.")
                        .setPositiveButton("הגדרות שרותי המיקום", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(settingsIntent, GPS_REQUEST);
                            }
                        })
                        .setNegativeButton("סגור", new NoLocationDialogListener())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            // The fallback text means "unknown". It is set both when the settings dialog is shown
            // and when providers are on but no cached fix exists.
            address = "לא ידוע";
        }
    }

    /**
     * Reverse geocodes one Location into "route number, city" text. The result is passed on
     * through the address field rather than through onPostExecute.
     */
    public final class GeocodeTask extends AsyncTask<Location, Void, String> {
        @Override
        public final String doInBackground(Location... locations) {
            SharedPreferences settings = UrlRouter.getAppPreferences(Trouble2Activity.instance);
            // Exactly one Location must be passed to execute.
            Location loc = locations[0];

            HttpPoster poster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("latlng", loc.getLatitude() + "," + loc.getLongitude());
            postData.put("sensor", "false");
            postData.put("language", "iw");
            // The API key is read from a string resource, through the static activity instance.
            postData.put("key", instance.getString(R.string.google_key));

            String googleGeocodeApiUrl = "https://maps.googleapis.com/maps/api/geocode/json";
            JSONObject obj = poster.post(googleGeocodeApiUrl, postData);

            String streetNumber, city, route;
            streetNumber = "";
            city = "";
            route = "";

            try {

                String status = obj.getString("status");

                // Any status other than "OK" skips parsing and ends with address set to the empty
                // string.
                if (status.equals("OK")) {
                    JSONArray results = obj.getJSONArray("results");
                    // Scans every result in order, and within each result every component. The
                    // first non-empty value found for each of the three types wins, so later
                    // results cannot overwrite it.
                    for(int r = 0; r < results.length(); r++) {

                        JSONObject result = results.getJSONObject(r);
                        JSONArray addressComponents = result.getJSONArray("address_components");

                        for(int i = 0; i < addressComponents.length(); i++) {

                            JSONObject element = addressComponents.getJSONObject(i);
                            String key = element.getString("long_name");
                            JSONArray typesObj = element.getJSONArray("types");
                            // Only the first entry of types is checked. A component typed
                            // ["locality","political"] counts as the city, but one typed
                            // ["political","locality"] does not.
                            String type = typesObj.getString(0);
                            Log.d("addresses", "type: " + type + " long_name:" + key );
                            if (!TextUtils.isEmpty(key)) {
                                if (type.equalsIgnoreCase("street_number") && streetNumber.equals("")) {
                                    streetNumber = key;
                                } else if (type.equalsIgnoreCase("route") && route.equals("")) {
                                    route = key;
                                } else if (type.equalsIgnoreCase("locality") && city.equals("")) {
                                    city = key;
                                }
                            }
                        }

                    }
                    // For route "Herzl", number "5" and city "Haifa" this gives "Herzl 5, Haifa".
                    // If nothing matched, it gives " , ".
                    route = route + " " + streetNumber +", " + city;
                    address = route;
                    return route;
                }

            } catch (JSONException e) {
                e.printStackTrace();

            }
            // Reached on a non-OK status or a JSON error. The empty string replaces any earlier
            // address.
            address = "";
            return "";
        }

        @Override
        public final void onPostExecute(String s) {
            // Only prints the text; the activity reads address instead.
            System.out.println(s);
        }
    }
    /**
     * Shortens the alert link through the bit.ly v3 shorten endpoint in the background, then
     * builds and opens the SMS on the UI thread. The progress overlay is shown in onPreExecute and
     * hidden in onPostExecute.
     */
    public final class SmsAlertTask extends AsyncTask<String, Void, String> {
        @Override
        public final String doInBackground(String... strings) {
            // Shorten the alert link through bit.ly
            HttpPoster poster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("login", "demo_user");
            postData.put("apiKey", instance.getString(R.string.bitly_key));
            postData.put("longUrl", strings[0]);
            postData.put("format", "json");
            String url = "";
            JSONObject obj = poster.post("https://api.bit.ly/v3/shorten", postData);
            Log.d("URL",obj.toString());
            try {
                // If the reply lacks data or data.url, url stays the empty string.
                url = obj.getJSONObject("data").getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("URL",url);
            return url;
        }

        @Override
        public final void onPostExecute(String url) {
            progressDialog.setVisible(false);

            SharedPreferences settings = UrlRouter.getAppPreferences(Trouble2Activity.instance);
            Log.d("URL",url);
            // The message reads first name, last name, then "is in distress at the location",
            // followed by the address. Missing names become empty strings.
            String message = settings.getString("fname", "") + " " + settings.getString("lname", "")
                    + " נמצא במצוקה במקום";

            message += " " + address + "." + " ";

            // Without a fix the shortened link is left out, even though it was fetched.
            if (lastLocation != null) {
                message += " פרטים נוספים: " + url;
            }

            // Contact 1 is always included; contacts 2 and 3 are appended only when non-empty.
            // Contacts "111", "" and "333" give "111,333".
            String numbers = settings.getString("etContactPhone1", "");

            if (!settings.getString("etContactPhone2", "").equals("")) {
                numbers += "," + settings.getString("etContactPhone2", "");
            }
            if (!settings.getString("etContactPhone3", "").equals("")) {
                numbers += "," + settings.getString("etContactPhone3", "");
            }
            // The numbers go both into the smsto: URI and into the address extra. The text goes
            // into sms_body.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:" + numbers));
            smsIntent.putExtra("address", numbers);
            smsIntent.putExtra("sms_body", message);
            // onActivityResult shows the sent or not-sent dialog for SMS_RETURN_CODE.
            startActivityForResult(smsIntent, SMS_RETURN_CODE);
        }

        /**
         * Runs on the UI thread before doInBackground, so the overlay is visible during the
         * shortening request.
         */
        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }
    }

    /**
     * Builds the alert link from saved preferences, the current address and the last fix. Name,
     * phone and address are URI-encoded, so "Dana Levi" becomes name=Dana%20Levi. The latitude and
     * longitude are appended as plain doubles and only when a fix exists. SmsAlertTask then
     * shortens the link and sends it.
     */
    public final void sendAlert() {
        SharedPreferences settings = UrlRouter.getAppPreferences(Trouble2Activity.instance);
        String urlStr;

        urlStr = "https://forms.city.example/app/" +
                "alert.php?" +
                "name=";
        urlStr += Uri.encode(settings.getString("fname", "") + " " + settings.getString("lname", ""));
        urlStr += "&phone=" + Uri.encode(settings.getString("phone", ""));
        urlStr += "&location=" + Uri.encode(address);
        if (lastLocation != null) {
            urlStr += "&lat=" + lastLocation.getLatitude();
            urlStr += "&lon=" + lastLocation.getLongitude();
        }
        //send request via HttpPost
        new SmsAlertTask().execute(urlStr);
    }

    /**
     * Walks up from v, turning off child and padding clipping on each ViewGroup it passes, v
     * included. The top view whose parent is null is left unchanged, and the walk also stops once
     * the parent is not a View.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
            ((ViewGroup) v).setClipToPadding(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font interceptor must be initialised before setContentView so the layout inflates
        // with the default Hebrew font.
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
            new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        ));
        ViewPump.init(builder.build());
        setContentView(R.layout.activity_trouble2);
        // Set before any lookup or alert, since those use the static instance as their context.
        instance = this;
        progressDialog = new LoadingDialog(this, "שולח אות מצוקה...");
        RelativeLayout container = findViewById(R.id.container);
        // The loading overlay lives in the layout, hidden until SmsAlertTask.onPreExecute shows
        // it.
        container.addView(progressDialog.view);
        progressDialog.setVisible(false);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        View mCustomView = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(mCustomView);
        final TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText("לחצן מצוקה");
        final View btnBack= toolbar.findViewById(R.id.back);
        Button btn2 = toolbar.findViewById(R.id.btn2);
        btn2.setVisibility(View.VISIBLE);

        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reopens the details form, TroubleActivity, and closes this screen so it is not
                // left underneath.
                Intent data = new Intent(getApplicationContext(), TroubleActivity.class);
                startActivity(data);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * The lookup runs again on every resume. After returning from the settings screen it therefore
     * runs both from onActivityResult and from here.
     */
    @Override
    public final void onResume() {
        super.onResume();
        requestLocation();

        Button btn = findViewById(R.id.alert);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAlert();

            }
        });
        // On devices without telephony the click handler set above is replaced, so sendAlert is
        // never reached and a toast explains why.
        PackageManager pm = this.getPackageManager();
        boolean hasTeleFeature = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!hasTeleFeature) {
            btn.setOnClickListener(new NoSmsClickListener());
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops the updates that requestLocation asked for; onResume asks for them again.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only a grant retries the lookup; a denial keeps the fallback address, shows no dialog
            // and is not asked again when the screen resumes.
            case MY_LOCATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();

                } else {
                    locationPermissionDenied = true;
                }
                return;
            }
            // A grant sends the alert; a denial or cancel shows a toast saying the location
            // message cannot be sent.
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendAlert();
                } else {
                    Toast.makeText(instance, "לא ניתן לשלוח הודעה על מיקומך", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }

}
