/*
 * Drives UrlRouter.handleLink from a plain BrowserActivity and checks what it does with each kind
 * of link. Most assertions read the next intent the activity started; the rest read toasts, the
 * clipboard, dialogs or whether the activity is finishing. Profile and login values are written
 * straight into UrlRouter's app preferences beforehand. The calendar cases wait through Host.until
 * for the answer from the server HttpPoster is pointed at.
 */
package com.dalritro.yokneam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.links.UrlRouter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: each kind of link a page hands to UrlRouter.handleLink. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * A page of the app's own site; tests append query flags to it to pick a kind of link.
     */
    static final String PAGE = "https://forms.municipality.example/app/page.php";

    BrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Host.start runs first, so the page starts with permissions granted and the server
        // property set.
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url", PAGE)).setup().get();
    }

    Intent open(String url) {
        // getNextStartedActivity removes and returns the next queued intent, or null when the link
        // started nothing.
        UrlRouter.handleLink(activity, url, "");
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        // The short name is relative to the package, so app screens read like .MokedActivity.
        return intent.getComponent().getShortClassName();
    }

    void saveProfile(String fname, String lname, String phone, String contact) {
        // commit writes synchronously, so the next handleLink already sees the values; an empty
        // string leaves that field blank.
        UrlRouter.getAppPreferences(activity).edit().putString("fname", fname).putString("lname", lname)
                .putString("phone", phone).putString("etContactPhone1", contact).commit();
    }

    @Test
    public void dialerMailMapsAndOutsideLinks() {
        // tel links go to the dialer rather than placing a call, with the data unchanged.
        Intent dial = open("tel:049599999");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:049599999", dial.getDataString());
        assertEquals(Intent.ACTION_SENDTO, open("mailto:a@b.example?subject=x&app=1").getAction());
        assertEquals("mailto:a@b.example?subject=x", open("mailto:a@b.example?subject=x&app=1").getDataString());
        assertEquals("geo:32.65,35.1", open("geo:32.65,35.1").getDataString());
        assertEquals("https://x.example/?blank=1", open("https://x.example/?blank=1").getDataString());
        assertEquals("https://y.example/", open("https://x.example/?blank=https%3A%2F%2Fy.example%2F").getDataString());
        assertEquals("https://z.example/a", open("blank:https://z.example/a").getDataString());
    }

    @Test
    public void whatsAppWithoutApp1AndToastWhenMissing() {
        assertEquals("whatsapp://send?text=hi", open("whatsapp://send?text=hi&app=1").getDataString());
        // From here Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves. So without WhatsApp installed the link starts nothing and shows a toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(open("whatsapp://send?text=hi"));
        assertEquals("WhatsApp לא מותקנת אפליקציית על המכשיר", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wazeElseItsStorePage() {
        assertEquals("waze://?ll=32.65,35.1", open("waze://?ll=32.65,35.1").getDataString());
        // With checks on and only the store's details page resolvable, the same waze link falls
        // back to the market intent for com.waze.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")), store);
        assertEquals("market://details?id=com.waze", open("waze://?ll=32.65,35.1").getDataString());
    }

    @Test
    public void facebookSharerOpensTheShareDialogWithTheLink() {
        Intent share = open("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fforms.municipality.example%2Fnews%3Fid%3D5%26app%3D1");
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        assertTrue(share.getExtras().toString(), share.getExtras().toString().contains("https://forms.municipality.example/news?id=5"));
    }

    @Test
    public void reportOpensMokedOnceTheProfileIsKnown() {
        // Without a saved profile, the report link opens MokedUserActivity. Once name and phone
        // are saved, an app-report link opens MokedActivity, even with the contact phone left
        // empty.
        assertEquals(".MokedUserActivity", screen(open("report")));
        saveProfile("דנה", "לוי", "0501234567", "");
        assertEquals(".MokedActivity", screen(open("https://forms.municipality.example/app-report/")));
    }

    /** Opens the report dialog of the options and clicks the choice. */
    Intent choose(String options, int choice) {
        // The dialog is the latest AlertDialog shown; clicking an item runs its option listener,
        // whose started intent is returned.
        UrlRouter.handleLink(activity, "https://forms.municipality.example/app-report/?" + options, "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reportOptionDialogs() {
        saveProfile("דנה", "לוי", "0501234567", "");
        // options=1 is routed as UserareaOptionListener routes it, options=2 as
        // ReportOptionListener does and options=3 as WhatsAppOptionListener does, with item 0 and
        // item 1 checked for each.
        assertEquals(".MokedActivity", screen(choose("options=1", 0)));
        // Reads the items of the options=1 dialog just clicked, which is still the latest one.
        assertArrayEquals(new CharSequence[]{"פנייה למוקד", "אזור אישי"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertEquals(".UserareaActivity", screen(choose("options=1", 1)));
        assertEquals(".MokedActivity", screen(choose("options=2", 0)));
        assertEquals(".ToshavCenterActivity", screen(choose("options=2", 1)));
        assertEquals("whatsapp://send?phone=" + activity.getString(R.string.moked_whatsapp), choose("options=3", 0).getDataString());
        assertEquals(".MokedActivity", screen(choose("options=3", 1)));
    }

    @Test
    public void appScreens() {
        // login=1 paths open the app's own screens. empty_browser=1 and ordinary pages open
        // browser screens that carry the full url. app-push and moked-call-app links start
        // nothing.
        assertEquals(".UserareaActivity", screen(open("https://forms.municipality.example/moked-profile/?login=1")));
        assertEquals(".ToshavCenterActivity", screen(open("https://forms.municipality.example/toshav-center/?login=1")));
        assertEquals(".SettingsActivity", screen(open("https://forms.municipality.example/app-settings")));
        Intent empty = open(PAGE + "?empty_browser=1");
        assertEquals(".EmptyActivity", screen(empty));
        assertEquals(PAGE + "?empty_browser=1", empty.getStringExtra("url"));
        Intent other = open(PAGE + "?id=2");
        assertEquals(".BrowserActivity", screen(other));
        assertEquals(PAGE + "?id=2", other.getStringExtra("url"));
        assertNull(open("https://forms.municipality.example/app-push/"));
        assertNull(open("https://forms.municipality.example/moked-call-app/"));
    }

    @Test
    public void redButtonOpensTheFormUntilTheProfileIsComplete() {
        // Only etContactPhone1 changes between the two calls. Without a contact phone the red
        // button opens TroubleActivity, and with one it opens Trouble2Activity; the empty last
        // name blocks neither.
        saveProfile("דנה", "", "0501234567", "");
        assertEquals(".TroubleActivity", screen(open("https://forms.municipality.example/app-red-button")));
        saveProfile("דנה", "", "0501234567", "0521111111");
        assertEquals(".Trouble2Activity", screen(open("https://forms.municipality.example/app-red-button")));
    }

    @Test
    public void expressAppPostsTheLoginWithTheStoredUser() {
        UrlRouter.getAppPreferences(activity).edit().putString("userarea_cellphone", "0501234567")
                .putString("userarea_hash", "h4sh").commit();
        Intent login = open("https://forms.municipality.example/express-app");
        // The stored cellphone and hash go into postData, so the login page gets a POST instead of
        // a plain load.
        assertEquals("https://forms.municipality.example/express/login/?app=1&refresh_disable=1", login.getStringExtra("url"));
        assertEquals("login=1&mobilePhone=0501234567&hash=h4sh", login.getStringExtra("postData"));
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, login).setup().get();
        // The null last loaded url shows that onCreate took the postUrl branch.
        assertNull("POSTed, not loaded", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void eventGoesToTheCalendarElseAToast() throws Exception {
        UrlRouter.handleLink(activity, "https://forms.municipality.example/app/get.events.php?id=17", "");
        // The event is fetched in the background, so Host.until waits until the calendar intent
        // has been started.
        Intent event = Host.until(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("מופע חנוכה", event.getStringExtra("title"));
        assertEquals("היכל התרבות", event.getStringExtra("eventLocation"));
        // Times are parsed in the JVM's default time zone, so the asserted beginTime holds only if
        // the event time is read in that same zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(format.parse("2026-12-24 18:30").getTime(), event.getLongExtra("beginTime", 0));
        assertEquals("האירוע נשמר ללוח השנה שלך", ShadowToast.getTextOfLatestToast());
        UrlRouter.handleLink(activity, "https://forms.municipality.example/app/get.events.php?id=18", "");
        event = Host.until(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(format.parse("2027-01-10 12:00").getTime(), event.getLongExtra("beginTime", 0));
        // The location of event 18 keeps its inner double quotes.
        assertEquals("\"הפארק\" המרכזי", event.getStringExtra("eventLocation"));
        UrlRouter.handleLink(activity, "https://forms.municipality.example/app/get.events.php?id=404", "");
        // Two success toasts came before, so a count of 3 means the failure toast for id 404 has
        // been shown.
        assertEquals("לא ניתן לשמור את האירוע ללוח השנה שלך",
                Host.until(() -> ShadowToast.shownToastCount() == 3 ? ShadowToast.getTextOfLatestToast() : null));
    }

    @Test
    public void pdfOpensInTheDriveViewer() {
        // A pdf link opens inside the app through the Drive viewer, with the pdf url encoded by
        // Uri.encode as the url parameter.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode("https://forms.municipality.example/a.pdf"),
                open("https://forms.municipality.example/a.pdf").getStringExtra("url"));
    }

    @Test
    public void closeActivityFinishesThePage() {
        // closeactivity=1 starts nothing and finishes the page that handed on the link.
        assertNull(open(PAGE + "?closeactivity=1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipboardSmsAndContact() {
        // copytoclipboard=1 puts copy_txt on the clipboard and shows a toast. smssent and
        // addcontact build their intents from sms_to and from mobile_txt, name_txt and email_txt.
        assertNull(open(PAGE + "?copytoclipboard=1&copy_txt=04-9599999"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("04-9599999", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("הועתק ללוח", ShadowToast.getTextOfLatestToast());
        Intent sms = open(PAGE + "?smssent=1&sms_to=0501234567");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0501234567", sms.getStringExtra("address"));
        Intent contact = open(PAGE + "?addcontact=1&mobile_txt=0501234567&name_txt=Dana&email_txt=d@x.example");
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Dana", contact.getStringExtra("name"));
        assertEquals("0501234567", contact.getStringExtra("phone"));
        assertEquals("d@x.example", contact.getStringExtra("email"));
    }

    @Test
    public void webbrowserShowsThePageTitleAndPullReloads() {
        Intent intent = open(PAGE + "?webbrowser=1");
        // The intent from handleLink starts the screen, so the url it carries is the one the
        // WebView loads.
        WebbrowserActivity browser = Robolectric.buildActivity(WebbrowserActivity.class, intent).setup().get();
        WebView web = browser.webView;
        assertEquals(PAGE + "?webbrowser=1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "אירועים");
        assertEquals("אירועים", ((android.widget.TextView) browser.headerView.findViewById(R.id.title)).getText().toString());
        // SwipeRefreshLayout has no getter for its listener, so the private mListener is read to
        // simulate a pull.
        SwipeRefreshLayout swipe = browser.findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The page finishing, reported through the WebViewClient, ends the refresh spinner.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertFalse(swipe.isRefreshing());
        browser.headerView.findViewById(R.id.back).performClick();
        assertTrue(browser.isFinishing());
    }
}
