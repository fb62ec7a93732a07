/*
 * Routes every URL a WebView tries to load. handleLink tests the URL against a fixed sequence of
 * schemes and substrings and acts on the first match: it dials, shares, shows a choice dialog,
 * starts one of the app's screens, copies text, builds an SMS, contact or calendar intent, or
 * opens a browser activity. setupWebView wires a WebView so that every navigation goes back to
 * handleLink, file inputs open a camera-or-file chooser, and a swipe container shows loading
 * state. The static filePathCallback and pendingPhotoPath hold the pending chooser result between
 * the chooser launch and the activity result with request code 1. EventCalendarTask fetches event
 * details off the main thread, and profile fields come from the preferences returned by
 * getAppPreferences.
 */
package app.links;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalritro.yokneam.BrowserActivity;
import com.dalritro.yokneam.EmptyActivity;
import com.dalritro.yokneam.MainActivity;
import com.dalritro.yokneam.MokedActivity;
import com.dalritro.yokneam.MokedUserActivity;
import com.dalritro.yokneam.R;
import com.dalritro.yokneam.SettingsActivity;
import com.dalritro.yokneam.ToshavCenterActivity;
import com.dalritro.yokneam.Trouble2Activity;
import com.dalritro.yokneam.TroubleActivity;
import com.dalritro.yokneam.UserareaActivity;
import com.dalritro.yokneam.WebbrowserActivity;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.onesignal.k3_2;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlRouter {

    /**
     * Callback of the file chooser still waiting for a result; at most one is held, and a new
     * chooser first answers the old one with null.
     */
    public static ValueCallback<Uri[]> filePathCallback;
    /**
     * Path of the camera output file for the pending chooser, stored with a "file:" prefix.
     */
    public static String pendingPhotoPath;
    /**
     * Share dialog built for the latest sharer link; a new one replaces it on every such link.
     */
    public static ShareDialog shareHelper;

    /* ===============================
       LINK HANDLER
       =============================== */
    public static void handleLink(Activity activity, String url, String postData) {
        // Branches run top to bottom and each returns after acting, so their order decides which
        // rule wins when a URL matches several. For example, a report URL carrying options=1 never
        // reaches the plain report branch further down.
        if (url.startsWith("tel:")) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            return;
        }

        if (url.startsWith("whatsapp://")) {
            url = url.replace("?app=1","?");
            url = url.replace("&app=1","");

            try {
                Log.d("share whatsapp",url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ex) {
                // Shown when no installed app handles the scheme.
                Toast.makeText(activity, "WhatsApp לא מותקנת אפליקציית על המכשיר", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (url.contains("facebook") && url.contains("sharer")) {
            Uri uri = Uri.parse(url);
            // The link to share comes from the u query parameter, which getQueryParameter returns
            // already decoded, and is then cleaned of app=1 like the other share links.
            String shareUrl = uri.getQueryParameter("u");
            shareUrl = shareUrl.replace("?app=1","?");
            shareUrl = shareUrl.replace("&app=1","");

            shareHelper = new ShareDialog(activity);

            // When the native dialog cannot show link content, the original sharer URL is opened
            // with ACTION_VIEW instead.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareUrl))
                        .build();
                shareHelper.show(content);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
            return;
        }

        // Each options variant shows a two-item dialog whose chosen item is handled by the
        // listener passed to setItems. These three checks must stay above the plain report check,
        // which matches the same URLs.
        if (((url.equals("report") || url.contains("app-report")) && url.contains("options=1"))) {

            CharSequence[] items = {"פנייה למוקד", "אזור אישי"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("מוקד");
            builder.setItems(items, new UserareaOptionListener(activity));
            builder.show();
            return;
        }

        if (((url.equals("report") || url.contains("app-report")) && url.contains("options=2"))) {

            CharSequence[] items = {"פנייה למוקד", "מרחב אישי"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("מוקד");
            builder.setItems(items, new ReportOptionListener(activity));
            builder.show();
            return;
        }

        if (((url.equals("report") || url.contains("app-report")) && url.contains("options=3"))) {

            CharSequence[] items = {"פנייה מהירה למוקד", "פנייה מורחבת למוקד"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("מוקד");
            builder.setItems(items, new WhatsAppOptionListener(activity));
            builder.show();
            return;
        }


        // A report URL with no options value opens the moked screen directly, and
        // openMokedActivity picks the screen from the stored profile.
        if (url.equals("report") || url.contains("app-report")) {
            openMokedActivity(activity);
            return;
        }
        // Profile and resident-center links open dedicated native screens only with login=1;
        // without it they fall through to the later rules.
        if (url.contains("moked-profile") && url.contains("login=1")
                ) {
            Intent intent = new Intent(activity, UserareaActivity.class);
            activity.startActivity(intent);
            return;
        }


        if (url.contains("toshav-center") && url.contains("login=1")) {
            Intent intent = new Intent(activity, ToshavCenterActivity.class);
            activity.startActivity(intent);
            return;
        }

        if (url.contains("app-settings")) {
            Intent intent = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);

            return;
        }

        if (url.contains("app-red-button")) {

            // Trouble2Activity is used only when first name, phone and first contact phone are all
            // stored. Any empty value, including a missing key read as "", sends the user to
            // TroubleActivity.
            SharedPreferences pref = getAppPreferences(activity);
            String fname = pref.getString("fname", "");
            String phone = pref.getString("phone", "");
            String etContactPhone1 = pref.getString("etContactPhone1", "");

            Intent intent;
            if (fname.equals("") || phone.equals("") || etContactPhone1.equals("")) {

                intent = new Intent(activity, TroubleActivity.class);
            } else {

                intent = new Intent(activity, Trouble2Activity.class);

            }

            activity.startActivity(intent);
            return;
        }

        if (url.contains("express-app")) {
            SharedPreferences pref = getAppPreferences(activity);
            String cellphone = pref.getString("userarea_cellphone", "");
            String hash = pref.getString("userarea_hash", "");

            // The URL is replaced and the stored credentials become the POST body. The recursive
            // call does not re-enter this branch, because the new URL contains "express/" rather
            // than "express-app", so it ends in BrowserActivity with postData2. Its
            // refresh_disable=1 also turns pull-to-refresh off once the page finishes.
            url = "https://forms.municipality.example/express/login/?app=1&refresh_disable=1";
            String postData2 = "login=1&mobilePhone=" + cellphone + "&hash=" + hash;

            handleLink(activity, url, postData2);

            return;
        }

        // These links are swallowed with no action.
        if (url.contains("moked-call-app")) {
            return;
        }


        // The id query parameter is handed to EventCalendarTask, which loads the event and opens
        // the calendar editor asynchronously.
        if (url.contains("get.events.php")) {
            Uri uri = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            EventCalendarTask task = new EventCalendarTask(activity);
            task.execute(id);
            return;
        }

        // PDF links are wrapped in the viewer URL and routed again. The wrapped URL contains
        // drive.google.com, so the second pass skips this branch and reaches BrowserActivity. A
        // link carrying binaapdf=1 is never wrapped.
        if (url.contains(".pdf") && !url.contains("drive.google.com") && !url.contains("binaapdf=1")) {

            url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);

            openUrl(activity, url);

            return;
        }

        // Closes the current screen instead of navigating.
        if (url.contains("closeactivity=1")) {
            activity.finish();
            return;
        }


        // With blank=1 the whole URL is opened externally; otherwise the decoded value of the
        // blank parameter is the address opened. Because blank=1 is tested first, "?blank=1" takes
        // the first path.
        if (url.contains("blank=1") || url.contains("?blank=")) {
            Intent intent;
            if (url.contains("blank=1")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            } else {
                Uri uri = Uri.parse(url);
                String blank = uri.getQueryParameter("blank");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(blank));
            }
            activity.startActivity(intent);
            return;
        }

        if (url.contains("waze://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                activity.startActivity(intent);
            }
            return;

        }

        // Copies the decoded copy_txt value to the clipboard and confirms with a toast.
        if (url.contains("copytoclipboard=1")) {
            Uri uri = Uri.parse(url);
            String text = uri.getQueryParameter("copy_txt");
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("הועתק", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "הועתק ללוח", Toast.LENGTH_SHORT).show();
            return;

        }

        // Opens the messaging app addressed to sms_to, using the MMS/SMS MIME type rather than an
        // smsto: URI.
        if (url.contains("smssent=1")) {
            Uri uri = Uri.parse(url);
            String to = uri.getQueryParameter("sms_to");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", to);
            activity.startActivity(intent);

            return;
        }

        // Opens the contact insert screen prefilled with the decoded name, mobile and email
        // parameters; a parameter that is absent is passed as a null extra.
        if (url.contains("addcontact=1")) {
            Uri uri = Uri.parse(url);
            String mobile_txt = uri.getQueryParameter("mobile_txt");
            String name_txt = uri.getQueryParameter("name_txt");
            String email_txt = uri.getQueryParameter("email_txt");

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name_txt);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile_txt);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email_txt);

            activity.startActivity(intent);
            return;
        }


        // Applies the same app=1 stripping as the share links, then ACTION_SENDTO lets an email
        // app compose the message.
        if (url.startsWith("mailto:")) {
            url = url.replace("?app=1","?");
            url = url.replace("&app=1","");

            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(mailIntent);
            return;

        }
        // The remaining rules each choose one intent, which is started once at the end; app-push
        // returns without starting anything.
        Intent urlIntent;
        if (url.startsWith("blank:")) {
            String[] s = url.split(":", 2);
            urlIntent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse(s[1]);
            urlIntent.setData(data);
        } else if (url.startsWith("geo:")) {
            urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("waze:")) {
            urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.contains("webbrowser=1")) {
            urlIntent = new Intent(activity, WebbrowserActivity.class);
            urlIntent.putExtra("url", url);
        } else if (url.contains("empty_browser=1")) {
            urlIntent = new Intent(activity, EmptyActivity.class);
            urlIntent.putExtra("url", url);
        } else if (url.contains("app-push")) {
            return;
        } else {
            // Every other link, ordinary http pages included, opens a new BrowserActivity with the
            // URL and the POST body.
            urlIntent = new Intent(activity, BrowserActivity.class);
            urlIntent.putExtra("url", url);
            urlIntent.putExtra("postData", postData);
        }

        activity.startActivity(urlIntent);
    }


    /**
     * All of fname, lname and phone must be non-empty to reach MokedActivity; otherwise
     * MokedUserActivity is opened.
     */
    public static void openMokedActivity(Activity activity) {
        SharedPreferences pref = getAppPreferences(activity);
        String fname = pref.getString("fname", "");
        String lname = pref.getString("lname", "");
        String phone = pref.getString("phone", "");

        Intent intent;
        if (fname.length() == 0 || lname.length() == 0 || phone.length() == 0) {
            intent = new Intent(activity, MokedUserActivity.class);
        } else {
            intent = new Intent(activity, MokedActivity.class);
        }
        activity.startActivity(intent);
    }


    public static void openUrl(Activity activity, String url) {
        // Routes with an empty POST body, so the URL goes through the same rules as a tapped link.
        handleLink(activity, url, "");
    }

    public static SharedPreferences getAppPreferences(Activity activity) {
        // Every preference lookup in this class uses this one private file; a missing key reads as
        // the default passed at each call site.
        return activity.getSharedPreferences("Yoqneam", Context.MODE_PRIVATE);
    }


    /* ===============================
       WEBVIEW SETUP
       =============================== */


    public static void setupWebView(final WebView webview, final Activity activity, final Boolean updateTitle) {
        // Configures the WebView in place. The activity must contain a SwipeRefreshLayout with id
        // R.id.swipeContainer, and updateTitle must not be null, because it is unboxed on every
        // finished page.
        final int currentAndroidVersion = Build.VERSION.SDK_INT;
        CookieManager cookieManager = CookieManager.getInstance();

        // From API 21 third-party cookies need the per-WebView setting; older versions only get
        // the global accept flag.
        if (currentAndroidVersion >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(true);

        if (currentAndroidVersion >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {


                // Camera and then storage permission are requested one at a time, with request
                // codes 224 and 223. Returning false without storing filePathCallback means no
                // file reaches the page from this attempt, so the input must be used again once
                // permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA}, 224);
                    return false;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                    return false;
                }


                // Answering the previous callback with null releases an earlier chooser that never
                // got a result, so it does not stay pending.
                if (UrlRouter.filePathCallback != null) {
                    UrlRouter.filePathCallback.onReceiveValue(null);
                }

                UrlRouter.filePathCallback = filePathCallback;

                Intent takePictureIntent =
                        new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera output file is created before launch so its path can be kept in
                // pendingPhotoPath for the result handler. If creation throws, the camera intent
                // is dropped and only the file picker is offered.
                if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath",
                                "file:" + photoFile.getAbsolutePath());
                    } catch (IOException ex) {
                        Log.e("ERR", "Image file creation failed", ex);
                    }

                    if (photoFile != null) {
                        UrlRouter.pendingPhotoPath =
                                "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent =
                        new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                // When kept, the camera intent appears as an extra initial choice beside the
                // GET_CONTENT picker, which accepts any openable type.
                Intent[] intentArray =
                        takePictureIntent != null
                                ? new Intent[]{takePictureIntent}
                                : new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(
                        Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(
                        Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Request code 1 identifies this chooser's result; returning true tells WebView
                // the callback will be answered later.
                activity.startActivityForResult(
                        chooserIntent, 1);

                return true;
            }
        });

        // Swipe setup
        final SwipeRefreshLayout layout =
                activity.findViewById(R.id.swipeContainer);

        // Pull-to-refresh only reloads the page; onPageFinished turns the spinner off.
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webview.reload();
            }
        });

        layout.setEnabled(true);
        // Starts spinning before the first load so the indicator covers the initial page;
        // onPageStarted turns it on again for each later navigation.
        layout.setRefreshing(true);

        layout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {

                super.onPageFinished(webView, url);

                // Syncs cookies after every finished page so session cookies are written out.
                CookieSyncManager.getInstance().sync();

                layout.setRefreshing(false);

                // The title is copied to the activity only when setupWebView was called with
                // updateTitle TRUE.
                if (updateTitle) {
                    activity.setTitle(webView.getTitle());
                }
                // For MainActivity only, runs after every finished page. A non-empty value read
                // from k3_2.q().a is passed to savePushToken, otherwise k3_2.e is called with the
                // activity; then the R.id.splash view, which must exist, is hidden.
                if (activity instanceof MainActivity) {
                    View view = activity.findViewById(R.id.splash);

                    String pushToken = k3_2.q().a;
                    if (pushToken != null && !pushToken.isEmpty())
                        ((MainActivity) activity).savePushToken(pushToken);
                    else
                        k3_2.e((MainActivity) activity);

                    view.setVisibility(View.GONE);

                }
                // PDF pages and URLs with refresh_disable=1 switch pull-to-refresh off.
                // setEnabled(true) is called only in setupWebView, so the gesture stays off for
                // this WebView's later pages.
                if (url.contains(".pdf") || url.contains("refresh_disable=1")) {
                    layout.setEnabled(false);
                    layout.setRefreshing(false);
                }

            }

            @Override
            public void onPageStarted(WebView webView, String url,
                                      Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                layout.setRefreshing(true);


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every navigation, plain http links included, is handed to handleLink and never
                // loaded by the WebView itself, so ordinary pages open in a new BrowserActivity
                // rather than in place.
                UrlRouter.handleLink(activity, url, "");
                return true;
            }

        });
    }


    /* ===============================
       EVENT CALENDAR TASK
       =============================== */
    public static final class EventCalendarTask
            extends AsyncTask<String, String, JSONObject> {

        /**
         * onPreExecute and onPostExecute touch this activity's views and start intents from it, so
         * it must still be alive when the task finishes.
         */
        public Activity activity;
        public LoadingDialog loadingDialog;

        public EventCalendarTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The loading view is added to the R.id.content_article RelativeLayout, so only
            // activities with that view can run this task.
            loadingDialog = new LoadingDialog(activity, "טוען את פרטי האירוע...");
            RelativeLayout layout = activity.findViewById(R.id.content_article);
            layout.addView(loadingDialog.view);
        }

        @Override
        public JSONObject doInBackground(String... ids) {
            HttpPoster jsonParser = new HttpPoster();

            String url, username, password, id = "";
            HashMap<String, String> params = new HashMap<String, String>();

            username = "USERNAME_PLACEHOLDER";
            password = "PASSWORD_PLACEHOLDER";
            url = "https://forms.municipality.example/app/get.events.php";
            // Only ids[0] is sent; any further ids are ignored, and an empty array would throw.
            id = ids[0];

            params.put("username", username);
            params.put("userpass", password);
            params.put("id", id);

            Log.d("events", "url: " + url);
            Log.d("events", "id: " + id);

            // The request runs on this background thread; the resulting JSONObject is logged and
            // passed to onPostExecute.
            JSONObject json = jsonParser.post(url, params);

            Log.d("Create Response", json.toString());

            return json;

        }

        @Override
        public void onPostExecute(JSONObject json) {

            // The loading view is marked loaded before parsing, so this happens whether the event
            // is saved or not.
            loadingDialog.setLoaded(Boolean.TRUE);
            try {
                JSONObject event = json.getJSONObject("item");
                String event_time = event.getString("e_time");
                // An event with no time defaults to noon: an e_date in yyyy-MM-dd form plus
                // "12:00" parses to that day's noon in the device's time zone, in milliseconds
                // since the epoch.
                if (event_time.equals("")) {
                    event_time = "12:00";
                }
                String event_datetime = event.getString("e_date") + " " + event_time;

                DateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long event_time2 = dff.parse(event_datetime).getTime();

                //repeat yearly

                Intent intent = new Intent(Intent.ACTION_EDIT);
                // The calendar editor opens prefilled as a yearly repeating event whose begin
                // equals its end. Html.fromHtml turns tags and entities in the name and location
                // into plain text.
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", event_time2);
                intent.putExtra("allDay", false);
                intent.putExtra("rrule", "FREQ=YEARLY");
                intent.putExtra("endTime", event_time2 );
                intent.putExtra("eventLocation", Html.fromHtml(event.getString("e_locationName")).toString());
                intent.putExtra("title", Html.fromHtml(event.getString("e_name")).toString());
                activity.startActivity(intent);

                Toast.makeText(activity, "האירוע נשמר ללוח השנה שלך", Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, "לא ניתן לשמור את האירוע ללוח השנה שלך", Toast.LENGTH_SHORT).show();
            } catch (ParseException e) {
                e.printStackTrace();
                Toast.makeText(activity, "לא ניתן לשמור את האירוע ללוח השנה שלך", Toast.LENGTH_SHORT).show();

            }

        }
    }


    /**
     * Creates an empty, uniquely named JPEG in the public Pictures directory. Its name is "img_",
     * a yyyyMMdd_HHmmss timestamp, "_" and a suffix chosen by createTempFile; IOException is
     * thrown when the file cannot be created.
     */
    public static File createImageFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timestamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
        return imageFile;
    }


}
