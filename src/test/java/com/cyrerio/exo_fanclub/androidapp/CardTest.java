/*
 * Checks the membership card flow. Tapping the card link in the home WebView makes the app fetch
 * card data using the session cookie; it then either starts the card screen or reports an error.
 * StubServer is started once for the class, and each test starts a fresh home activity with its
 * page loaded before tapping. openCard waits until the home activity has queued a start and then
 * follows it to the card activity. The tests then check its text views, orientation and finishing
 * state, or, on failure, the log tags, the toast and that no activity was queued.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The membership card from the club's card API (the stand-in server). */
@RunWith(AppTestRunner.class)
public class CardTest {
    /**
     * Tapping this URL in the home WebView starts the card fetch, so every test goes through the
     * home page rather than starting the card activity directly.
     */
    static final String CARD_LINK = "https://fanclub.example/Card";
    Activity home;
    WebView webView;

    /**
     * Started once for the whole class, so unreachableServerToastsNetworkCheck must restart it in
     * its finally block or later tests would lose it.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void startHome() {
        home = AppHost.start();
        webView = StartTest.webView(home);
        AppHost.loadPage(webView);
    }

    /** The session cookie, as the site sets it when the member signs in. */
    static void signIn(String session) {
        // The cookie is set on the site's origin so the app's card request to that host carries
        // it; the session value decides which member's card comes back, e.g. s-kai gives EXO-L
        // 0114-0002.
        CookieManager.getInstance().setCookie("https://fanclub.example", "ASP.NET_SessionId=" + session);
    }

    Activity openCard() throws InterruptedException {
        AppHost.tap(webView, CARD_LINK);
        // The card data arrives asynchronously, so the test polls until a start is queued; peek
        // leaves the intent in the queue for follow to use.
        AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return AppHost.follow(home);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void memberSeesCardInLandscapeAndClosesIt() throws Exception {
        signIn("s-baekhyun");
        Activity card = openCard();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, card.getRequestedOrientation());
        assertEquals("EXO-L 0506-0001", text(card, R.id.a_pagecard_tv_cardno));
        assertEquals("1992.05.06  Byun Baekhyun", text(card, R.id.a_pagecard_tv_center));
        assertEquals("1204000001", text(card, R.id.a_pagecard_tv_barcode));
        // The barcode image may not be set yet when the activity appears, so the test waits for
        // the drawable instead of asserting at once.
        AppHost.waitFor(() -> ((ImageView) card.findViewById(R.id.a_pagecard_iv_barcode)).getDrawable() != null);

        // The close button must both finish the activity and set portrait back, so home is not
        // left in landscape.
        card.findViewById(R.id.a_pagecard_sl_btn_x).performClick();
        assertTrue(card.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, card.getRequestedOrientation());
    }

    @Test
    public void anotherMemberSeesOwnCardAndBackKeyClosesIt() throws Exception {
        signIn("s-kai");
        Activity card = openCard();
        assertEquals("EXO-L 0114-0002", text(card, R.id.a_pagecard_tv_cardno));

        // The back key must act like the close button: finish and reset to portrait.
        card.onBackPressed();
        assertTrue(card.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, card.getRequestedOrientation());
    }

    @Test
    public void noOrUnknownSessionOpensNothingAndLogsServerMessage() throws Exception {
        // With no cookie at all, the server's sign-in message is logged under ErrorTag and nothing
        // opens.
        AppHost.tap(webView, CARD_LINK);
        AppHost.waitFor(() -> !ShadowLog.getLogsForTag("ErrorTag").isEmpty());
        assertEquals("Please sign in to see your membership card.", ShadowLog.getLogsForTag("ErrorTag").get(0).msg);

        signIn("s-nobody");
        AppHost.tap(webView, CARD_LINK);
        // The second tap adds a second ErrorTag entry, so waiting for size 2 keeps the
        // expired-session message apart from the first one.
        AppHost.waitFor(() -> ShadowLog.getLogsForTag("ErrorTag").size() == 2);
        assertEquals("Your session has expired. Please sign in again.", ShadowLog.getLogsForTag("ErrorTag").get(1).msg);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void httpErrorOpensNothingAndLogsStatus() throws Exception {
        signIn("s-damaged");
        AppHost.tap(webView, CARD_LINK);
        // The s-damaged session gets an HTTP 500, and the app logs the status code under its own
        // tag.
        AppHost.waitFor(() -> ShadowLog.getLogsForTag("EXO-L_Android").stream().anyMatch(log -> log.msg.contains("Can not get CardData : 500")));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void unreachableServerToastsNetworkCheck() throws Exception {
        // With the server down, the request cannot connect and the app shows a toast instead of a
        // server message.
        StubServer.stop();
        try {
            signIn("s-baekhyun");
            AppHost.tap(webView, CARD_LINK);
            AppHost.waitFor(() -> "Check your Network".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            StubServer.start();
        }
    }
}
