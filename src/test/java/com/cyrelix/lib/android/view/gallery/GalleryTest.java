/*
 * Drives four gallery views in a real activity and checks what they load, show and report.
 * startApp starts a stub server so the image gallery can download. Each test calls layout, which
 * fixes the view at 1080 by 600 before it is drawn or touched. tap and swipe build their events
 * through touch, with one shared down time, so each view sees whole gestures. Several steps wait
 * in real time because the galleries animate and load off the test thread.
 */
package com.cyrelix.lib.android.view.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.cyrelix.lib.core.structure.util.JMTable;
import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.StubServer;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The galleries, as a screen of the app would use them. */
@RunWith(AppTestRunner.class)
public class GalleryTest {
    Activity activity;

    @Before
    public void startApp() {
        StubServer.start();
        AppHost.start();
        activity = Robolectric.buildActivity(Activity_Default.class).setup().get();
    }

    /**
     * The exact 1080 by 600 size gives a known width, so a tap at x 540 lands on the centre.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 600);
    }

    @Test
    public void iGalleryDownloadsItsImagesIntoTheCacheAndShowsThem() throws Exception {
        JMGallery_iGallery gallery = new JMGallery_iGallery(activity);
        layout(gallery);
        JMTable<String, String> images = new JMTable<String, String>(String.class, String.class);
        // Each entry pairs a cache file name with a name on the server; the first two cache files
        // are deleted below so they must be fetched again, and the third is left as it is.
        images.add("gallery-one.png", "1204000001.png");
        images.add("gallery-two.png", "1204000002.png");
        images.add("gallery-three.png", "1204000003.png");
        new File(activity.getCacheDir(), "gallery-one.png").delete();
        new File(activity.getCacheDir(), "gallery-two.png").delete();

        gallery.setBitmaps("https://fanclub.example/barcode/", images);
        // Three table entries give three bitmap slots.
        assertEquals(3, gallery.mBitmapArray.length);
        // The loading placeholder is kept so the test can show afterwards that every slot holds a
        // different bitmap.
        Bitmap loading = gallery.getLoadingBitmap();
        Canvas screen = new Canvas(Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888));
        // Each poll draws the gallery again, so any loading started from drawing keeps
        // progressing; the wait ends once every slot is LoadedOnMemory.
        AppHost.waitFor(() -> {
            gallery.draw(screen);
            for (JMGalleryBitmap_Cache item : gallery.mBitmapArray) {
                if (item.mCurBitmapState != JMGalleryBitmap_Cache.BitmapState.LoadedOnMemory) {
                    return false;
                }
            }
            return true;
        });
        for (JMGalleryBitmap_Cache item : gallery.mBitmapArray) {
            assertNotSame(loading, item.mBitmap);
        }
        // Non-empty cache files show that the two deleted images were downloaded and written back.
        assertTrue(new File(activity.getCacheDir(), "gallery-one.png").length() > 0);
        assertTrue(new File(activity.getCacheDir(), "gallery-two.png").length() > 0);

        // The last image at the centre, then a shorter list.
        AppHost.waitFor(() -> {
            // Each call shifts left by one centre-image width; repeating until the centre index is
            // 2 brings the last of the three images to the middle.
            gallery.setMoveX(-gallery.mCenterImageWidth);
            return gallery.mCenterViewIDX == 2;
        });
        JMTable<String, String> one = new JMTable<String, String>(String.class, String.class);
        one.add("gallery-one.png", "1204000001.png");
        // Going from three images to one while the centre index is 2 leaves that index past the
        // new end; the draw after it must still run.
        gallery.setBitmaps("https://fanclub.example/barcode/", one);
        gallery.draw(screen);
    }

    static void touch(View view, int action, float x, long downTime, long time) {
        // The pointer is at y 100 with meta state 0; the caller's downTime ties all events of one
        // gesture together.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, 100, 0));
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, now, now);
        // 50 ms between down and up keeps this a short tap, well under a long press.
        touch(view, MotionEvent.ACTION_UP, x, now, now + 50);
    }

    static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fromX, now, now);
        for (int step = 1; step <= 10; step++) {
            // Ten moves 40 ms apart spread the drag evenly; from 900 to 300 the x goes 840, 780
            // and so on down to 300.
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, now, now + step * 40);
        }
        // The up comes at 440 ms, 40 ms after the last move at 400 ms.
        touch(view, MotionEvent.ACTION_UP, toX, now, now + 440);
    }

    static Bitmap bitmap() {
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void foldingFlowShowsBitmapsMovesOnTapAndReportsCenterClick() throws Exception {
        JMGallery_FoldingFlow gallery = new JMGallery_FoldingFlow(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(gallery, new FrameLayout.LayoutParams(1080, 600));
        layout(gallery);
        // Five slots are set up, then slot 2 gets its own bitmap; the sleep and idle after it let
        // the gallery settle before drawing.
        gallery.setBitmapSize(5, bitmap());
        gallery.setBitmap(2, bitmap());
        Thread.sleep(600);
        AppHost.idle();
        List<View> clicks = new ArrayList<>();
        gallery.setCenterViewOnClickListener(clicks::add);
        gallery.draw(new Canvas(bitmap()));

        // A tap at the centre x of 540 reports the centre view, which is the gallery itself, to
        // the click listener.
        tap(gallery, 540);
        assertEquals(List.of(gallery), clicks);
        Thread.sleep(1000); // the flow settles on the centre again (25 steps of 30 ms)
        // A tap 600 px right of centre moves the flow one item, to index 3, instead of clicking,
        // so the click count stays at one.
        tap(gallery, 540 + 600);
        assertEquals(3, gallery.getCenterViewIDX());
        assertEquals(1, clicks.size());
    }

    @Test
    public void translatingFlowPlacesEveryDrawnItemAndSelectsOnTheUiThread() throws Exception {
        JMVector<Bitmap> bitmaps = new JMVector<Bitmap>(Bitmap.class);
        for (int i = 0; i < 6; i++) {
            bitmaps.add(bitmap());
        }
        // Six bitmaps give six children, read later through mChildren.
        JMGallery_TranslatingFlow flow = new JMGallery_TranslatingFlow(activity, bitmaps);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(flow, new FrameLayout.LayoutParams(1080, 600));
        layout(flow);
        List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
        flow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onUiThread.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Item 4 is drawn beside the centre item 0, so it gets its place.
        AppHost.waitFor(() -> (float) ReflectionHelpers.getField(flow.mChildren[4], "mX") > 0);

        tap(flow, 540);
        // The listener call can arrive later through a posted message, so the test waits; the
        // single recorded value must be true, meaning it ran on the main looper.
        AppHost.waitFor(() -> !onUiThread.isEmpty());
        assertEquals(List.of(true), onUiThread);
    }

    @Test
    public void overlappingMovesByPageAndReportsTheShownItem() throws Exception {
        JMVector<Bitmap> bitmaps = new JMVector<Bitmap>(Bitmap.class);
        bitmaps.add(bitmap());
        bitmaps.add(bitmap());
        bitmaps.add(bitmap());
        JMGallery_Overlapping gallery = new JMGallery_Overlapping(activity, bitmaps);
        layout(gallery);
        List<Integer> clicked = new ArrayList<>();
        gallery.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));

        tap(gallery, 540);
        Thread.sleep(1000); // 25 steps of 30 ms
        // After a centre tap and the animation time, moveX is back at 0, so a tap alone leaves the
        // gallery where it was.
        assertEquals(0f, (float) ReflectionHelpers.getField(gallery, "moveX"), 0f);

        // A right-to-left drag of 600 px moves one page on; the wait then taps the centre until
        // the click listener reports position 1.
        swipe(gallery, 900, 300);
        AppHost.waitFor(() -> {
            gallery.draw(new Canvas(bitmap()));
            clicked.clear();
            tap(gallery, 540);
            return clicked.equals(List.of(1));
        });
        gallery.destroy();
    }
}
