/*
 * Drives the home WebView of the launcher activity by tapping URLs and checks where each one goes.
 * Own-domain links load in place with device and push parameters appended, and special paths
 * change stored preferences or step back. Policy and membership pages open a Sub_Activity, while
 * store links and outside links leave the app by intent. Each test starts a fresh home activity
 * with its page loaded. restoreSettings resets the shared Manager_Pref push flag and language
 * after every test, since some tests change them. Later tests cover the back key, the load-error
 * overlay and the full-screen video view added through the WebChromeClient.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrelix.lib.core.JMLanguage;
import com.cyrerio.exo_fanclub.androidapp.activity.Sub_Activity;
import com.cyrerio.exo_fanclub.androidapp.fragment.Page_Fragment;
import com.cyrerio.exo_fanclub.androidapp.manager.Manager_Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainWebviewTest {
    /**
     * The home URL as loaded at start; the usingPush value follows the stored push flag, which is
     * 1 here.
     */
    static final String HOME = "https://fanclub.example?device=Android&usingPush=1";
    Activity activity;
    WebView webView;

    @Before
    public void startHome() {
        activity = AppHost.start();
        webView = StartTest.webView(activity);
        AppHost.loadPage(webView);
    }

    @After
    public void restoreSettings() {
        // These preferences outlive a single test, so they are reset to push on and English to
        // give the next test the same starting state.
        Manager_Pref.CUsingPush.set(1);
        Manager_Pref.CLanguage.set(JMLanguage.English);
    }

    @Test
    public void ownDomainLinkLoadsWithParametersAndGoBackReturns() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        AppHost.tap(webView, "https://fanclub.example/News?id=3");
        // The link already has ?id=3, so the parameters are joined with & rather than a second ?.
        assertEquals("https://fanclub.example/News?id=3&device=Android&usingPush=1", webView.getUrl());

        // The goBack path steps back in history instead of loading; once no history is left, the
        // next goBack finishes the activity.
        AppHost.tap(webView, "https://fanclub.example/goBack");
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());

        AppHost.tap(webView, "https://fanclub.example/goBack");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushSettingIsStoredAndCarriedOnLinks() {
        // The last path segment is the new push value: 0 is stored, and the WebView stays on HOME
        // instead of loading the link.
        AppHost.tap(webView, "https://fanclub.example/Setting/usingPushChanged/0");
        assertEquals(0, Manager_Pref.CUsingPush.get());
        assertEquals(HOME, webView.getUrl());

        AppHost.tap(webView, "https://fanclub.example/News");
        // Links after the change carry usingPush=0, so the parameter is taken from the stored
        // preference on each link.
        assertEquals("https://fanclub.example/News?device=Android&usingPush=0", webView.getUrl());
    }

    @Test
    public void languageLinkStoresLanguage() {
        // The language link on the m. host stores Korean for language=ko and, unlike the push
        // link, is still loaded with the parameters appended.
        AppHost.tap(webView, "http://m.fanclub.example/Setting/ChangeLanguage?language=ko");
        assertEquals(JMLanguage.Korean, Manager_Pref.CLanguage.get());
        assertEquals("http://m.fanclub.example/Setting/ChangeLanguage?language=ko&device=Android&usingPush=1", webView.getUrl());
    }

    @Test
    public void trailingHashIsDropped() {
        // A bare trailing # is removed before the parameters are appended, giving News?device=...
        // rather than News#?device=....
        AppHost.tap(webView, "https://fanclub.example/News#");
        assertEquals("https://fanclub.example/News?device=Android&usingPush=1", webView.getUrl());
    }

    @Test
    public void policyAndMembershipPagesOpenSubPage() {
        // One policy page and two membership pages; each opens a Sub_Activity whose Page_Fragment
        // keeps the URL exactly as tapped and sets aIsPolicy only for the /Policy path.
        for (String url : new String[]{"https://fanclub.example/Policy/Service",
                "https://membership.fanclub.example/Account/Find?type=id",
                "https://membership.fanclub.example/my"}) {
            Page_Fragment page = PageTest.page(AppHost.openSubPage(activity, url));
            assertEquals(url, page.aUrl);
            assertEquals(url.contains("/Policy"), page.aIsPolicy);
            assertEquals(url, StartTest.webView(page.getActivity()).getUrl());
        }
    }

    @Test
    public void storeLinkOpensInstalledAppElseStore() {
        AppHost.tap(webView, "https://play.google.com/store/apps/details?id=com.other.app");
        assertEquals("market://details?id=com.other.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering a launcher activity for com.other.app makes the package look installed, so
        // the market link now launches that app's main activity instead.
        ComponentName launcher = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        AppHost.tap(webView, "market://details?id=com.other.app");
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void otherLinkGoesToBrowser() {
        // An outside host goes to a browsable VIEW intent, and the home WebView stays on HOME.
        AppHost.tap(webView, "https://www.example.org/article");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.org/article", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(HOME, webView.getUrl());
    }

    @Test
    public void backKeyStepsBackInWebViewFirst() {
        // The back key first steps back in WebView history and only finishes the activity when no
        // history is left.
        AppHost.tap(webView, "https://fanclub.example/News");
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorOverlayShowsAndItsButtonsReload() {
        // The overlay appears on a load failure and is hidden again only after a later load
        // succeeds.
        View overlay = activity.findViewById(R.id.v_error_fl_root);
        AppHost.tap(webView, "https://fanclub.example/News");
        AppHost.failPage(webView);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        activity.findViewById(R.id.v_error_iv_btnrefresh).performClick();
        AppHost.idle();
        // Refresh reloads the failed page's full URL, parameters included, which getLastLoadedUrl
        // shows.
        assertEquals("https://fanclub.example/News?device=Android&usingPush=1", shadowOf(webView).getLastLoadedUrl());

        // The overlay's back button returns to HOME, and the overlay stays until that page
        // finishes loading.
        activity.findViewById(R.id.v_error_iv_btnback).performClick();
        assertEquals(HOME, webView.getUrl());
        AppHost.loadPage(webView);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void fullScreenVideoCoversWindowInLandscape() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Child count before showing the video, so the added container is found at index children.
        int children = decor.getChildCount();
        View video = new View(activity);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();

        // Showing the custom view wraps it in a container added to the decor view, turns the
        // screen to landscape and sets the full-screen window flag.
        client.onShowCustomView(video, () -> { });
        assertEquals(children + 1, decor.getChildCount());
        assertSame(video, ((ViewGroup) decor.getChildAt(children)).getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Hiding removes the container and undoes both changes: orientation back to unspecified
        // and the full-screen flag cleared.
        client.onHideCustomView();
        assertEquals(children, decor.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
