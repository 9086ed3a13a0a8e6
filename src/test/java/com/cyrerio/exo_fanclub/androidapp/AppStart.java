package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command (not part of the test run): starts the app from its launcher under
 * Robolectric with the club's stand-in server, lets the home page load, and prints what the
 * screen holds.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        StubServer.start();
        Activity activity = AppHost.start();
        WebView webView = AppHost.find(activity.getWindow().getDecorView(), WebView.class);
        if (webView != null && webView.getUrl() != null) {
            AppHost.loadPage(webView);
        }
        System.out.println("=== screen ===\n" + AppHost.describe(activity));
    }
}
