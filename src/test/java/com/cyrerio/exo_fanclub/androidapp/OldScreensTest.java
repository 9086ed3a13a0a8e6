/*
 * Exercises the screens built on the ML framework, opened through MLTest.open with an MLContent,
 * and push handling through GCMIntentService. Each test starts StubServer and the app first, and
 * pushOn restores the push preference after tests that turn it off. Many assertions read private
 * view fields of the content by name through ReflectionHelpers, so renaming those fields breaks
 * these tests. The card tests set a cookie on the card service host and open CPage_Card from a
 * CMain home. The push tests build the intent the GCM service would receive and run
 * GCMIntentService directly, then inspect notifications, toasts and the DEVICES file.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.android.MLTest;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;
import com.cyrerio.exo_fanclub.androidapp.manager.Manager_Pref;
import com.cyrerio.exo_fanclub.androidapp.ui.view.specific.VSError;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older generation's screens on the ML framework, and push messages. */
@RunWith(AppTestRunner.class)
public class OldScreensTest {
    /**
     * Base page; appending /2 gives a second history entry to step back from.
     */
    static final String NOTICE = "https://fanclub.example/Notice";
    Context app;

    @Before
    public void startApp() {
        // Started before every test so the card and push requests here can reach it.
        StubServer.start();
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * pushSwitchedOffShowsNothing sets the push flag to 0, and since it is a stored preference it
     * is reset here for the next test.
     */
    @After
    public void pushOn() {
        Manager_Pref.CUsingPush.set(1);
    }

    static MLActivity open(MLContent content) {
        return MLTest.open(content);
    }

    static WebView webView(Activity activity) {
        return AppHost.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Footer children by position, as the history test uses them: 0 goes back, 1 refreshes, 2 goes
     * forward.
     */
    static View footerButton(MLContent page, int index) {
        return ((ViewGroup) ReflectionHelpers.getField(page, "mRL_Footer")).getChildAt(index);
    }

    @Test
    public void pageShowsFooterThatFollowsHistoryAndHeaderCloses() {
        MLActivity activity = open(new CPage(NOTICE));
        MLContent page = activity.getMLContent();
        WebView webView = webView(activity);
        AppHost.loadPage(webView);
        assertNotNull(((View) ReflectionHelpers.getField(page, "mRL_Footer")).getParent());
        // Back starts disabled because the WebView has no history yet.
        assertFalse(((View) ReflectionHelpers.getField(page, "mIV_Back")).isEnabled());

        AppHost.tap(webView, NOTICE + "/2");
        assertTrue(((View) ReflectionHelpers.getField(page, "mIV_Back")).isEnabled());
        footerButton(page, 0).performClick();
        // After going back the page must load again before the forward button becomes enabled.
        AppHost.loadPage(webView);
        assertEquals(NOTICE, webView.getUrl());
        assertTrue(((View) ReflectionHelpers.getField(page, "mIV_Forward")).isEnabled());
        footerButton(page, 2).performClick();
        assertEquals(NOTICE + "/2", webView.getUrl());
        footerButton(page, 1).performClick();
        // Refresh reloads the current page, which shows up as the last loaded URL.
        assertEquals(NOTICE + "/2", shadowOf(webView).getLastLoadedUrl());

        // The header is the root's first child, and its last child acts as the close button.
        ViewGroup header = (ViewGroup) page.getRoot().getChildAt(0);
        header.getChildAt(header.getChildCount() - 1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagePolicyLinkOpensAnotherRootClosesBackWalksHistory() {
        MLActivity activity = open(new CPage(NOTICE));
        WebView webView = webView(activity);
        AppHost.loadPage(webView);

        // A /Policy link opens a new ML activity holding a CPage for that URL instead of loading
        // it in place.
        AppHost.tap(webView, "https://fanclub.example/Policy/Privacy");
        MLActivity policy = (MLActivity) AppHost.follow(activity);
        assertEquals("https://fanclub.example/Policy/Privacy", ((CPage) policy.getMLContent()).aUrl);

        AppHost.tap(webView, NOTICE + "/2");
        activity.onBackPressed();
        assertEquals(NOTICE, webView.getUrl());
        assertFalse(activity.isFinishing());

        // The domain root finishes this page instead of loading home inside it.
        AppHost.tap(webView, "https://fanclub.example/");
        assertTrue(activity.isFinishing());
    }

    /** Opens the card from the home screen with the card service's session cookie. */
    MLActivity openCard(MLActivity home, String session) throws Exception {
        // The cookie goes on the card service host, not the fan club site, and its CardSession
        // value decides which card comes back.
        CookieManager.getInstance().setCookie("https://card-service.example", "CardSession=" + session);
        CPage_Card.open((CMain) home.getMLContent());
        // The card data arrives asynchronously, so the test polls for the queued start before
        // following it.
        AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return (MLActivity) AppHost.follow(home);
    }

    @Test
    public void cardShowsMembersCardInLandscape() throws Exception {
        MLActivity card = openCard(open(new CMain()), "c-kai");
        MLContent page = card.getMLContent();
        assertEquals(CPage_Card.class, page.getClass());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, card.getRequestedOrientation());
        assertEquals("EXO-L 0114-0002", ((TextView) ReflectionHelpers.getField(page, "mTV_CardNo")).getText().toString());
        assertEquals("1994.01.14  Kim Jongin", ((TextView) ReflectionHelpers.getField(page, "mTV_Center")).getText().toString());
    }

    @Test
    public void cardNeedingAPageLoadsItInHome() throws Exception {
        MLActivity home = open(new CMain());
        CookieManager.getInstance().setCookie("https://card-service.example", "CardSession=c-unverified");
        CPage_Card.open((CMain) home.getMLContent());
        // An unverified session makes the card service ask for a page, which loads in the home
        // WebView; the test waits until that URL is on the card service host, and no card activity
        // starts.
        AppHost.waitFor(() -> webView(home).getUrl().startsWith("https://card-service.example"));
        assertEquals("https://card-service.example/Account/Verify?returnUrl=%2Fcard", webView(home).getUrl());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cardWithUnknownSessionShowsServerMessageAndOkCloses() throws Exception {
        MLActivity card = openCard(open(new CMain()), "c-expired");
        // With an expired session the card activity still opens, shows the server's message in an
        // alert, and pressing OK finishes it.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your card session has expired. Please sign in again.", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(card.isFinishing());

        MLActivity home = open(new CMain());
        // With all cookies removed, the card activity likewise opens and alerts with a sign-in
        // message.
        CookieManager.getInstance().removeAllCookies(null);
        CPage_Card.open((CMain) home.getMLContent());
        AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        AppHost.follow(home);
        assertEquals("Please sign in to the card service first.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void shareFinishesWithScriptOnTweetCompleteAndWithoutOnClose() {
        String share = "https://twitter.com/intent/tweet?text=EXO";
        MLActivity activity = open(new CPage_Share(share));
        WebView webView = webView(activity);
        assertEquals(share, webView.getUrl());

        // The tweet-complete URL finishes the activity with RESULT_OK and puts a javascript:
        // string in the result extra.
        AppHost.tap(webView, "https://twitter.com/intent/tweet/complete?id=1");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("javascript").startsWith("javascript:"));

        MLActivity closed = open(new CPage_Share(share));
        ViewGroup header = (ViewGroup) closed.getMLContent().getRoot().getChildAt(0);
        // Closing from the header finishes the activity without the javascript extra.
        header.getChildAt(header.getChildCount() - 1).performClick();
        assertTrue(closed.isFinishing());
        assertFalse(shadowOf(closed).getResultIntent().hasExtra("javascript"));
    }

    /**
     * Simulates a vertical drag at x 100 from fromY to toY: down, one move, then up, 10 ms apart,
     * then idles so any posted visibility change runs.
     */
    static void drag(WebView webView, float fromY, float toY) {
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
        AppHost.idle();
    }

    @Test
    public void shareFooterLeavesOnUpwardDragAndComesBackOnDownward() {
        MLActivity activity = open(new CPage_Share("https://twitter.com/intent/tweet?text=EXO"));
        WebView webView = webView(activity);
        AppHost.loadPage(webView);
        View footer = ReflectionHelpers.getField(activity.getMLContent(), "mRL_Footer");
        // Dragging from 500 to 100 moves the finger up and hides the footer; the reverse drag
        // shows it again.
        drag(webView, 500, 100);
        assertEquals(View.GONE, footer.getVisibility());
        drag(webView, 100, 500);
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void errorViewShowsImageAndCallsBackAndRefresh() {
        MLActivity activity = open(new CMain());
        List<String> calls = new ArrayList<>();
        // The anonymous subclass records which callback each button triggers, so the order in
        // calls proves back and then refresh.
        VSError error = new VSError(activity.getMLContent()) {
            @Override public void onBack() { calls.add("back"); }
            @Override public void onRefresh() { calls.add("refresh"); }
        };
        activity.getMLContent().getRootContainer().addView(error.getView());
        assertNotNull(AppHost.find(error.getView(), android.widget.ImageView.class).getDrawable());
        error.mBTN_Back.performClick();
        ((View) ReflectionHelpers.getField(error, "mBTN_Refresh")).performClick();
        assertEquals(List.of("back", "refresh"), calls);
    }

    /** The GCM service's part: a message for the app. */
    static void deliverPush(String url, String message) throws Exception {
        // The payload is one JSON string in the Argument extra, with Url and Message keys.
        Intent push = new Intent(GCMBaseIntentService.ACTION_MESSAGE)
                .putExtra("Argument", new JSONObject().put("Url", url).put("Message", message).toString());
        // Runs the intent service's handling on the test thread instead of going through the
        // system.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
    }

    @Test
    public void pushMessageNotifiesAndOpensItsPage() throws Exception {
        // With an Activity_Default running, the push also shows the custom toast and leaves this
        // activity open.
        Activity home = Robolectric.buildActivity(Activity_Default.class).setup().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliverPush("https://fanclub.example/News/7", "New photos");
        // The notification uses the fixed id 7777 and is posted asynchronously, so the test polls
        // for it.
        AppHost.waitFor(() -> shadowOf(manager).getNotification(7777) != null);

        Notification notification = shadowOf(manager).getNotification(7777);
        assertEquals("NOW", shadowOf(notification).getContentTitle());
        assertEquals("New photos", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The saved content intent is marshalled through MLTest and used to start
        // Activity_Default, which then shows the pushed URL in its WebView.
        MLActivity page = (MLActivity) Robolectric.buildActivity(Activity_Default.class, MLTest.marshal(open)).setup().get();
        assertEquals("https://fanclub.example/News/7", webView(page).getUrl());

        AppHost.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getLatestToast() instanceof GCMIntentService.ToastPushNotification);
        assertFalse(home.isFinishing());
    }

    @Test
    public void pushSwitchedOffShowsNothing() throws Exception {
        Manager_Pref.CUsingPush.set(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliverPush("https://fanclub.example/News/8", "Hidden");
        // With push off there is nothing to wait for, so the test sleeps, then runs pending
        // main-thread tasks before checking that no notification was posted.
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void receivePushRegistersDeviceWithServer() throws Exception {
        // Deleting the old file means the check below cannot pass on an entry left by an earlier
        // run.
        Files.deleteIfExists(StubServer.DEVICES.toPath());
        // Turning push on asks for GCM registration by starting a service, which happens
        // asynchronously, so the test polls for the started service.
        GCMIntentService.setReceivePush(app, 1);
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // The GCM service's part: the registration result goes to the app's service.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        String id = GCMRegistrar.getRegistrationId(app);
        // The id the registrar stored must equal the one the registration intent carried.
        assertEquals(id, registration.getStringExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID));

        // The app then sends the device to StubServer, which writes DEVICES as a JSON object keyed
        // by registration id; the test polls until the id appears.
        AppHost.waitFor(() -> StubServer.DEVICES.exists() && new String(readDevices()).contains(id));
        JSONObject device = new JSONObject(new String(readDevices())).getJSONObject(id);
        assertEquals("true", device.getString("isAgreedForPushNotification"));
        assertEquals("Android", device.getString("client_PlatformType"));
    }

    /**
     * Returns an empty array while the file is missing or unreadable, so waitFor keeps polling
     * instead of throwing.
     */
    static byte[] readDevices() {
        try {
            return Files.readAllBytes(StubServer.DEVICES.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
