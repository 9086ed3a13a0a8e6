package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.cyrerio.exo_fanclub.androidapp.activity.Splash_Activity;
import com.cyrerio.exo_fanclub.androidapp.activity.Sub_Activity;
import com.squareup.picasso.PicassoProvider;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it on a phone: starts the launcher activity in the manifest's
 * Application, starts each activity that the app asks for, and plays the WebView engine's page
 * callbacks; then reads what the screen holds.
 */
public class AppHost {
    /** Starts Splash_Activity and follows the activities it starts; returns the one on top. */
    public static Activity start() {
        // A new app process: ButterKnife's click debounce starts open (its static flag may be
        // left closed by the last click of an earlier test).
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyrerio.exo_fanclub.androidapp.com.squareup.picasso");
        Activity splash = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        return follow(splash);
    }

    /** Starts what the activity asked for, as the system would, until nothing more is asked. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity activity) {
        idle();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        return activity;
    }

    /** A tap on a link: the app's client decides, else the engine loads it. */
    public static void tap(WebView webView, String url) {
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        if (webView.getUrl() != null) {
            loadPage(webView);
        }
        idle();
    }

    /** Taps a link that opens a sub page, and returns the activity that shows it. */
    public static Sub_Activity openSubPage(Activity activity, String url) {
        tap(find(activity.getWindow().getDecorView(), WebView.class), url);
        return (Sub_Activity) follow(activity);
    }

    /** The engine's part of a page load: a new page enters the history; started, progress, finished. */
    public static void loadPage(WebView webView) {
        String url = webView.getUrl();
        ArrayList<String> history = ReflectionHelpers.getField(shadowOf(webView), "history");
        int index = ReflectionHelpers.getField(shadowOf(webView), "historyIndex");
        if (index < 0 || !url.equals(history.get(index))) {
            shadowOf(webView).pushEntryToHistory(url);
        }
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        if (shadowOf(webView).getWebChromeClient() != null) {
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** The engine's part of a load that fails: started, the error for the main frame, finished. */
    public static void failPage(WebView webView) {
        String url = webView.getUrl();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** Lets other threads (network, loads) and the main looper run until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen holds: activity, fragments, the WebView's URL, a dialog's texts. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("activity: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.getClass().getName().startsWith("com.cyrerio")) {
                    text.append("fragment: ").append(fragment.getClass().getSimpleName()).append("\n");
                }
            }
        }
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        if (webView != null) {
            text.append("webview: ").append(webView.getUrl()).append("\n");
        }
        if (ShadowToast.getLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            text.append("dialog: ").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append("\n");
            for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append("button: ").append(button.getText()).append("\n");
                }
            }
        }
        return text.toString();
    }
}
