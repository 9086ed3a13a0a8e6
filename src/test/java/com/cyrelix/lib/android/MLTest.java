/*
 * Runs the library's ML screens inside the app under Robolectric: the default activity and CMain,
 * a content stack with back, a result passed back to a listener, tab switching with per-tab
 * stacks, a dialog's reports, and the crash handler. Contents travel in the activity's intent, so
 * open parcels and unparcels it as the system would before building Activity_Default.
 */
package com.cyrelix.lib.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.android.ml.MLTabButton;
import com.cyrelix.lib.android.ml.MLTabContent;
import com.cyrelix.lib.android.ml.MLTitleBar;
import com.cyrelix.lib.android.ml.dialog.Dialog__Progenitor;
import com.cyrelix.lib.core.JMLog;
import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.CMain;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's ML screens, run inside the app (AndroidApp, Activity_Default, CMain). */
@RunWith(AppTestRunner.class)
public class MLTest {
    /**
     * The URL the default screen's WebView is expected to load.
     */
    static final String HOME = "https://fanclub.example?device=Android&usingPush=1";

    /** A caller's title bar: one text view, no menu. */
    static class TitleBar implements MLTitleBar {
        /**
         * The one view the container lays out; titleShown reads its text back.
         */
        final TextView view;

        TitleBar(Activity activity, String title) {
            view = new TextView(activity);
            view.setText(title);
        }

        public View getView() { return view; }
        /**
         * -1 is MATCH_PARENT, so full width at a fixed 100 px height.
         */
        public ViewGroup.LayoutParams getLayoutParams() { return new FrameLayout.LayoutParams(-1, 100); }
        public boolean isMenuExist() { return false; }
        public boolean isShowing() { return false; }
        public void showMenu() { }
        public void hideMenu() { }
    }

    /** A caller's screen with a title bar, a value kept while covered, and a result it can give. */
    public static class Page extends MLContent {
        public String aTitle;
        /**
         * Counts on3Resume and on7Pause calls, so tests see which lifecycle steps ran.
         */
        int visits;
        int pauses;

        public Page() { }

        public Page(String title) { aTitle = title; }

        @Override
        public void on0Create() {
            super.on0Create();
            // Set during creation; titleShown finds it as the root's first child.
            setTitleBar(new TitleBar(getMLActivity(), aTitle));
        }

        @Override
        public void on3Resume() {
            super.on3Resume();
            visits++;
        }

        @Override
        public void on7Pause() {
            super.on7Pause();
            pauses++;
        }
    }

    @Before
    public void startApp() {
        AppHost.start();
    }

    /** The system's part: the intent crosses to the new activity as a parcel. */
    public static Intent marshal(Intent intent) {
        // Writes the intent to a parcel and reads a copy back, as happens between activities, so
        // the content in its extras must survive parcelling.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The app's class loader lets the copy unparcel the app's own content classes.
        copy.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
        return copy;
    }

    public static MLActivity open(MLContent content) {
        Intent intent = MLActivity.createIntent_Activity(RuntimeEnvironment.getApplication(), content);
        // setup takes the activity through creation to resumed and visible.
        return Robolectric.buildActivity(Activity_Default.class, marshal(intent)).setup().get();
    }

    /** Lets content loads (on their own threads) post back and run. */
    static void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep then a main-looper drain, about 200 ms in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
    }

    static String titleShown(MLActivity activity) {
        View first = activity.getRoot().getChildAt(0);
        // null when the root's first child is not a TextView.
        return first instanceof TextView ? ((TextView) first).getText().toString() : null;
    }

    @Test
    public void libraryIsInitialisedWithTheApp() {
        // The Application object is itself the library's project.
        assertSame(RuntimeEnvironment.getApplication(), JMProject_AndroidApp.getApplication());
        JMLog.d("library log");
        // JMLog goes to logcat under the app's tag; endsWith allows for text ahead of the message.
        assertTrue(ShadowLog.getLogsForTag("SM-EXO-L_AndroidApp").stream().anyMatch(log -> log.msg.endsWith("library log")));
    }

    @Test
    public void defaultActivityShowsHomeOrTheGivenUrl() {
        // Without an intent the activity shows the default content, CMain at the home URL.
        MLActivity home = Robolectric.buildActivity(Activity_Default.class).setup().get();
        assertEquals(CMain.class, home.getMLContent().getClass());
        assertEquals(HOME, AppHost.find(home.getRoot(), WebView.class).getUrl());

        // A given CMain keeps its URL through the parcel and its WebView loads it.
        MLActivity news = open(new CMain("https://fanclub.example/News"));
        assertEquals("https://fanclub.example/News", ((CMain) news.getMLContent()).aUrl);
        assertEquals("https://fanclub.example/News", AppHost.find(news.getRoot(), WebView.class).getUrl());
    }

    @Test
    public void stackShowsNewContentAndBackRestoresTheFirst() throws Exception {
        MLActivity activity = open(new Page("first"));
        settle();
        Page first = (Page) activity.getMLContent();
        assertEquals("first", titleShown(activity));

        activity.startContent(new Page("second"));
        settle();
        Page second = (Page) activity.getMLContent();
        assertEquals("second", titleShown(activity));
        // The covered content's container is GONE, the new one VISIBLE.
        assertEquals(View.GONE, first.getRootContainer().getVisibility());
        assertEquals(View.VISIBLE, second.getRootContainer().getVisibility());
        // The root is expected to hold exactly three children here.
        assertEquals(1, activity.getRoot().getChildCount() - 2);

        int visits = first.visits;
        // back pops and destroys the top content and shows the one below again.
        second.back();
        assertSame(first, activity.getMLContent());
        assertTrue(second.isDestroyed());
        assertEquals("first", titleShown(activity));
        assertEquals(View.VISIBLE, first.getRootContainer().getVisibility());
        // Showing first again does not run on3Resume a second time.
        assertEquals(visits, first.visits);
        assertFalse(activity.isFinishing());

        // back on the last content finishes the activity.
        first.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentStartedForResultDeliversItToTheListener() throws Exception {
        MLActivity activity = open(new Page("caller"));
        settle();
        List<Integer> results = new ArrayList<>();
        activity.getMLContent().addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // The listener removes itself on its first call, so only one result is taken.
                activity.getMLContent().removeOnActivityResultListener(this);
                // Request and result in one number: 7 and RESULT_OK (-1) give 699.
                return results.add(requestCode * 100 + resultCode);
            }
        });

        activity.getMLContent().startActivityForResult(new Page("picker"), 7);
        // The shadow holds the started intent; the test builds the picker activity from it by
        // hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        MLActivity picker = Robolectric.buildActivity(Activity_Default.class, marshal(started)).setup().get();
        assertEquals("picker", ((Page) picker.getMLContent()).aTitle);

        picker.setResult(Activity.RESULT_OK);
        picker.finish();
        // Hands the picker's result to the caller, as the system would once the picker finishes.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(List.of(7 * 100 + Activity.RESULT_OK), results);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // A second delivery finds no listener and adds nothing.
        assertEquals(1, results.size());
    }

    /** A caller's tab button. */
    public static class TabButton extends MLTabButton {
        public TabButton(MLContent content) { super(content); }

        @Override
        protected void onChangeState() { getView().setAlpha(isChecked() ? 1f : 0.5f); }
    }

    /** A caller's tab screen: two tabs with one page each. */
    public static class Tabs extends MLTabContent<TabButton> {
        FrameLayout layout;

        @Override
        public void on0Create() {
            super.on0Create();
            layout = new FrameLayout(getMLActivity());
            getRoot().addView(layout, new FrameLayout.LayoutParams(-1, -1));
            setContentLayout(layout);
            // Two TabButton buttons, then a page per tab; index 0 shows tab A in layout.
            setTabSize(2, TabButton.class);
            addTab(new Page("tab A"));
            addTab(new Page("tab B"));
            setCurrentTabIndex(0);
        }
    }

    @Test
    public void tabsSwitchPushAndGoBack() throws Exception {
        MLActivity activity = open(new Tabs());
        settle();
        Tabs tabs = (Tabs) activity.getMLContent();
        MLContent a = tabs.getTabs().get(0).getContentStack().get(0);
        MLContent b = tabs.getTabs().get(1).getContentStack().get(0);
        // Only the current tab's top content sits in the layout.
        assertSame(a.getRootContainer(), tabs.layout.getChildAt(0));

        tabs.setCurrentTabIndex(1);
        // Switching swaps the layout's single child for tab B's and pauses tab A once.
        assertSame(b.getRootContainer(), tabs.layout.getChildAt(0));
        assertEquals(1, tabs.layout.getChildCount());
        assertEquals(1, ((Page) a).pauses);

        tabs.getTabs().get(1).setFinishActivityAnimation(android.R.anim.fade_in, android.R.anim.fade_out);
        b.startContent(new Page("tab B, more"));
        // Right after the push both old and new views are in the layout; once settled only the new
        // one remains.
        assertEquals(2, tabs.layout.getChildCount());
        settle();
        MLContent more = tabs.getTabs().get(1).getContentStack().lastElement();
        assertFalse(more.isDestroyed());
        assertEquals("tab B, more", ((Page) more).aTitle);
        assertSame(more.getRootContainer(), tabs.layout.getChildAt(0));
        assertEquals(1, tabs.layout.getChildCount());

        // back inside the tab pops its stack, destroys the pushed page and puts b back.
        more.back();
        assertTrue(more.isDestroyed());
        assertSame(b.getRootContainer(), tabs.layout.getChildAt(0));
        assertEquals(1, tabs.layout.getChildCount());
        assertFalse(activity.isFinishing());

        // back on a tab's bottom content finishes the activity.
        b.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogShowsContentAndReportsSubmitCancelDismiss() throws Exception {
        MLActivity activity = open(new Page("owner"));
        settle();
        List<String> reports = new ArrayList<>();
        // Raw type: the dialog's result type is left open here.
        Dialog__Progenitor<?> dialog = new Dialog__Progenitor(activity.getMLContent(), new Page("in dialog"));
        dialog.setOnSubmitListener(d -> reports.add("submit"));
        dialog.setOnCancelListener(d -> reports.add("cancel"));
        dialog.setOnDismissListener(d -> reports.add("dismiss"));
        dialog.show();
        settle();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("in dialog", ((Page) dialog.getMLContent()).aTitle);

        // submit then cancel report submit, cancel and dismiss in that order; afterwards the
        // dialog counts as canceled and its Dialog is dropped.
        dialog.submit();
        dialog.cancel();
        settle();
        assertEquals(List.of("submit", "cancel", "dismiss"), reports);
        assertTrue(dialog.isCanceled());
        assertNull(dialog.getDialog());
    }

    @Test
    public void crashOnAThreadIsLoggedAndHandedOn() throws Exception {
        // Saved so the finally block can restore it for other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The state of a new process: the runtime's handler in place, the library's not yet.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> handedOn.add(crash));
        // Clearing sDefaultUEH lets init take the lambda above as the earlier handler to hand
        // crashes on to.
        ReflectionHelpers.setStaticField(JMExceptionManager_AndroidApp.class, "sDefaultUEH", null);
        JMExceptionManager_AndroidApp.init(RuntimeEnvironment.getApplication(), false);
        try {
            RuntimeException crash = new RuntimeException("crash on a worker");
            Thread worker = new Thread(() -> { throw crash; });
            worker.start();
            worker.join();
            // The earlier handler received the crash, and the library logged its message under the
            // app's tag.
            assertEquals(List.of(crash), handedOn);
            assertTrue(ShadowLog.getLogsForTag("SM-EXO-L_AndroidApp").stream().anyMatch(log -> log.msg.equals("!!! UncaughtExcetion - crash on a worker")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
