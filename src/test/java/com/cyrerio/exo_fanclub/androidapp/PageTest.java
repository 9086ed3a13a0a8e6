/*
 * Tests the sub-page screen, a Sub_Activity holding a Page_Fragment, opened from the home screen
 * on the membership page. Setup starts home, loads its page, opens the sub-page for START and
 * loads it, so each test begins with START as the only history entry. The tests cover the footer
 * buttons and how their enabled state follows WebView history, and footer show and hide on scroll.
 * They also cover JavaScript alert and confirm dialogs, links that open another sub-page or close
 * this one, the back key and the error overlay.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cyrerio.exo_fanclub.androidapp.activity.Sub_Activity;
import com.cyrerio.exo_fanclub.androidapp.fragment.Page_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PageTest {
    /**
     * Two pages on the membership host; tapping NEXT from START gives one history entry to go back
     * to.
     */
    static final String START = "https://membership.fanclub.example/my";
    static final String NEXT = "https://membership.fanclub.example/my/info";
    Activity home;
    Sub_Activity activity;
    WebView webView;

    /**
     * The fragment sits in the a_sub_fl_root container, and MainWebviewTest also uses this to read
     * its fields.
     */
    static Page_Fragment page(Sub_Activity activity) {
        return (Page_Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.a_sub_fl_root);
    }

    @Before
    public void openSubPage() {
        home = AppHost.start();
        AppHost.loadPage(StartTest.webView(home));
        activity = AppHost.openSubPage(home, START);
        webView = StartTest.webView(activity);
        AppHost.loadPage(webView);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs posted work so the history and button state have settled before the next
        // assertion.
        AppHost.idle();
    }

    @Test
    public void footerButtonsFollowHistory() {
        assertEquals(START, webView.getUrl());
        // Back is disabled while START is the only history entry.
        assertFalse(activity.findViewById(R.id.a_page_iv_back).isEnabled());

        AppHost.tap(webView, NEXT);
        assertTrue(activity.findViewById(R.id.a_page_iv_back).isEnabled());
        // Forward stays disabled at the newest entry.
        assertFalse(activity.findViewById(R.id.a_page_iv_right).isEnabled());

        click(R.id.a_page_ll_back);
        // The page must load again after going back before forward becomes enabled.
        AppHost.loadPage(webView);
        assertEquals(START, webView.getUrl());
        assertTrue(activity.findViewById(R.id.a_page_iv_right).isEnabled());

        click(R.id.a_page_ll_right);
        assertEquals(NEXT, webView.getUrl());

        click(R.id.a_page_ll_refresh);
        // Refresh reloads NEXT, which shows up as the last loaded URL.
        assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());

        click(R.id.a_page_ll_close);
        assertTrue(activity.isFinishing());
    }

    /**
     * Touches down and then scrolls to y; the footer follows the direction from the previous
     * position, so 500 to 300 is up and 300 to 600 is down.
     */
    void touchDownThenScrollTo(int y) {
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.scrollTo(0, y);
        AppHost.idle();
    }

    @Test
    public void footerShowsOnScrollUpAndHidesOnScrollDown() {
        View footer = activity.findViewById(R.id.a_page_rl_footer);
        // Starts at 500 so that moving to 300 counts as scrolling up.
        webView.scrollTo(0, 500);
        touchDownThenScrollTo(300);
        assertEquals(View.VISIBLE, footer.getVisibility());

        touchDownThenScrollTo(600);
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void jsAlertAndConfirmAnswerThePage() {
        List<Boolean> answers = new ArrayList<>();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();

        // The JsResult callback records the answer, and OK on an alert confirms it with true.
        assertTrue(client.onJsAlert(webView, START, "Saved", new JsResult(result -> answers.add(result.getResult()))));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(List.of(true), answers);

        JsResult confirmResult = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(client.onJsConfirm(webView, START, "Leave?", confirmResult));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm's positive button uses the platform's OK string.
        assertEquals(activity.getString(android.R.string.ok), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button cancels the result instead of confirming it.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(shadowOf(confirmResult).wasCancelled());
    }

    @Test
    public void policyLinkOpensAnotherSubPageAndDomainRootCloses() {
        Sub_Activity policy = AppHost.openSubPage(activity, "https://fanclub.example/Policy/Privacy");
        assertEquals("https://fanclub.example/Policy/Privacy", page(policy).aUrl);

        // Tapping the domain root closes the sub-page instead of loading home inside it.
        AppHost.tap(webView, "https://fanclub.example/");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyStepsHistoryThenCloses() {
        AppHost.tap(webView, NEXT);
        activity.onBackPressed();
        assertEquals(START, webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorOverlayBackLoadsStartUrl() {
        AppHost.tap(webView, NEXT);
        // A failed load after NEXT shows the overlay, and its back button lands on START, the page
        // the sub-page opened with.
        AppHost.failPage(webView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_error_fl_root).getVisibility());

        click(R.id.v_error_iv_btnback);
        assertEquals(START, webView.getUrl());
    }
}
