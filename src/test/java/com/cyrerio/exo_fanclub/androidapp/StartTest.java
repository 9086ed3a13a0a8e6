/*
 * Robolectric tests of the app's start. Each test launches the first activity through AppHost,
 * then checks either the home page in the WebView or the forced-update dialog. A test that needs a
 * newer build calls remoteConfig before AppHost.start, which writes a JSON file whose path the
 * FirebaseRemoteConfig stub reads when it fetches. clearRemoteConfig removes that path after every
 * test, so a test that skips remoteConfig gets a failed fetch and only the defaults.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrerio.exo_fanclub.androidapp.activity.Sub_Activity;
import com.cyrerio.exo_fanclub.androidapp.fragment.MainWebview_Fragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class StartTest {
    @After
    public void clearRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    static void remoteConfig(String buildVersion, boolean required) throws Exception {
        File file = File.createTempFile("remote_config", ".json");
        file.deleteOnExit();
        // The value of validate_version is itself JSON text, because the stub's fetch reads every
        // value with getString. For ("115002", true) the file holds
        // {"validate_version":"{\"build_version\":\"115002\",\"required\":true}"}.
        Files.write(file.toPath(), ("{\"validate_version\":\"{\\\"build_version\\\":\\\"" + buildVersion
                + "\\\",\\\"required\\\":" + required + "}\"}").getBytes("UTF-8"));
        // The stub reads this property only inside fetch, so it must be set before the app starts
        // and fetches.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
    }

    static WebView webView(Activity activity) {
        return AppHost.find(activity.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void startShowsHomePageAndRemovesSplash() {
        // There is no remoteConfig call here, so the fetch fails and the stub keeps only the
        // defaults.
        Activity activity = AppHost.start();
        AppHost.loadPage(webView(activity));

        assertEquals(Sub_Activity.class, activity.getClass());
        assertTrue(AppHost.describe(activity).contains("fragment: " + MainWebview_Fragment.class.getSimpleName()));
        assertEquals("https://fanclub.example?device=Android&usingPush=1", webView(activity).getUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.a_splash_framelayout).getVisibility());
        assertEquals("2014-03-05 12:30:00", new JMDate("2014-03-05 12:30:00").toStringForDateTime());
    }

    @Test
    public void newerRequiredBuildForcesUpdate() throws Exception {
        remoteConfig("115002", true);
        Activity activity = AppHost.start();

        // A required newer build keeps the home page from loading, so the WebView has no URL while
        // the dialog is shown.
        assertNull(webView(activity).getUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_msg_force_update), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.dialog_btn_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets pending work from the click run before the started intent and the finishing state
        // are read.
        AppHost.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.cyrerio.exo_fanclub.androidapp", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnForcedUpdateCloses() throws Exception {
        remoteConfig("115002", true);
        Activity activity = AppHost.start();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity without opening the store.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerOptionalBuildLoadsHome() throws Exception {
        remoteConfig("115002", false);
        Activity activity = AppHost.start();

        assertEquals("https://fanclub.example?device=Android&usingPush=1", webView(activity).getUrl());
        // An optional newer build shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
