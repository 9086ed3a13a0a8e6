/*
 * Writes the smallest composer and viewer a caller would, and checks the viewer's page turning,
 * bitmap preloading and thread handling. Composer holds five TextView pages and records each
 * requested bitmap index and each touch. Its load posts to the app handler to report every
 * unattached page as computed, then signals the end. Viewer draws the current page's bitmap
 * stretched over its size and turns a page on each fling. The tests make the flip view visible as
 * the window manager would, then read what the composer recorded.
 */
package com.cyrelix.lib.android.view.pageviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The page viewer with a viewer and a composer as a caller writes them. */
@RunWith(AppTestRunner.class)
public class PageViewerTest {
    static class Elem extends JMPageComposer_PageElem__Parent<TextView> {
        Elem(MLContent content) { super(content); }
        /**
         * Exposes the parent's mIsRestored so tests can see which page elements are restored at a
         * given moment.
         */
        boolean isRestored() { return mIsRestored; }
    }

    static class Page extends JMPageComposer_Page__Parent<TextView, Elem> {
        Page(MLContent content, int number) {
            super(content);
            // Each page shows its number as text and holds one element, the one the tests check
            // for restore state.
            setView(new TextView(content.getMLActivity()));
            getView().setText("page " + number);
            getElems().add(new Elem(content));
        }
    }

    /** Five pages; each page's bitmap is made on request and recorded. */
    static class Composer extends JMPageComposer__Parent<Page> {
        final Page[] pages = new Page[5];
        final List<Integer> made = new CopyOnWriteArrayList<>();
        final List<String> touches = new CopyOnWriteArrayList<>();

        Composer(MLContent content) {
            super(content);
            // Pages are built up front, so getPage returns the same objects the tests inspect.
            for (int i = 0; i < pages.length; i++) pages[i] = new Page(content, i);
        }

        @Override
        public void load(final JMPageViewer__Parent<?> viewer) {
            // super.load runs first; the computing is then posted to the app's handler, so it runs
            // later on that handler instead of inside load.
            super.load(viewer);
            JMProject_AndroidApp.getHandler().post(() -> {
                for (Page page : pages) {
                    // Pages whose view already has a parent are skipped, so only unattached pages
                    // are reported as computed.
                    if (page.getView().getParent() == null) {
                        viewer.onComputePage_Start(page);
                        viewer.onComputePage_End(page);
                    }
                }
                // Called once, after all pages have been reported.
                viewer.onComputeEnd();
            });
        }

        public int getPage_Count() { return pages.length; }
        public Page getPage(int index) { return pages[index]; }
        /**
         * Each call records its index, which is how the test sees which pages the viewer
         * preloaded; the 100 by 140 size matches the source rectangle used in doDraw.
         */
        public Bitmap createPageBitmap(int index) { made.add(index); return Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888); }
        public boolean onClick(int pageIndex, MotionEvent e) { touches.add("click " + pageIndex); return true; }
        public void onLongClick(int pageIndex, MotionEvent e) { }
        public void onTouchUp(int pageIndex, MotionEvent e) { }
        public void onPressed(int pageIndex, MotionEvent e) { touches.add("pressed " + pageIndex); }
        public void destroy() { }
    }

    /** Turns a page on a fling: to the left goes forward in the book. */
    static class Viewer extends JMPageViewer__Parent<Composer> {
        Viewer(MLContent content, Composer composer) { super(content, composer); }

        protected void onTouchUp() { }
        protected void onScroll(float dx, float dy) { }
        protected void onFling(float vx, float vy) {
            // A negative x velocity (a drag to the left) goes to the next page through
            // movePage_Backward, and a positive one goes back through movePage_Forward; the bounds
            // keep the index between 0 and count - 1.
            if (vx < 0 && getPage_Current() < getPage_Count() - 1) movePage_Backward();
            else if (vx > 0 && getPage_Current() > 0) movePage_Forward();
        }
        protected void onSizeChanged(int w, int h, int oldw, int oldh) { }
        protected void doDraw(Canvas canvas) {
            // The source 0,0,100,140 is the whole page bitmap; the destination is the viewer's
            // full size.
            doDraw_Bitmap(canvas, getPage_Current(), new Rect(0, 0, 100, 140), new Rect(0, 0, getWidth(), getHeight()));
        }
        protected void calculateCurrentX() { }

        int current() { return getPage_Current(); }
    }

    static void fling(View view, float fromX, float toX) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down, one move halfway and up within 40 ms make a fast 230 px drag, quick enough to be
        // read as a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void viewerShowsPagesTurnsThemAndKeepsBitmapsNearTheCurrentPage() throws Exception {
        AppHost.start();
        MLActivity activity = Robolectric.buildActivity(Activity_Default.class).setup().get();
        MLContent content = activity.getMLContent();
        Composer composer = new Composer(content);
        Viewer viewer = new Viewer(content, composer);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(viewer.getView(), new FrameLayout.LayoutParams(300, 420));
        // The window manager's part: the window showing the viewer is visible.
        viewer.getFlipView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // With page 0 current, only pages 0 and 1 get bitmaps at first, while page 2's element is
        // already restored, so restoring reaches further than bitmaps.
        AppHost.waitFor(() -> composer.made.containsAll(List.of(0, 1)));
        assertFalse(composer.made.contains(2));
        assertTrue(composer.pages[2].getElems().get(0).isRestored());
        viewer.getFlipView().draw(new Canvas(Bitmap.createBitmap(300, 420, Bitmap.Config.ARGB_8888)));

        View flip = viewer.getFlipView();
        for (int turn = 0; turn < 3; turn++) {
            // Three leftward flings from page 0 end on page 3, one short of the last page.
            fling(flip, 250, 20);
        }
        assertEquals(3, viewer.current());
        // Around page 3, bitmaps for pages 2 to 4 are requested; page 0's element stops being
        // restored while page 4's stays restored.
        AppHost.waitFor(() -> composer.made.containsAll(List.of(2, 3, 4)));
        AppHost.waitFor(() -> !composer.pages[0].getElems().get(0).isRestored());
        assertTrue(composer.pages[4].getElems().get(0).isRestored());

        // A rightward fling goes back one page, to 2.
        fling(flip, 20, 250);
        assertEquals(2, viewer.current());
        // The down of the first fling reached the composer as a press on page 0, the page shown at
        // that time.
        assertTrue(composer.touches.contains("pressed 0"));
        viewer.surfaceDestroyed();
    }

    @Test
    public void windowHiddenBeforeThePagesAreComputedStopsTheThreads() throws Exception {
        AppHost.start();
        MLActivity activity = Robolectric.buildActivity(Activity_Default.class).setup().get();
        Viewer viewer = new Viewer(activity.getMLContent(), new Composer(activity.getMLContent()));
        View flip = viewer.getFlipView();
        flip.dispatchWindowVisibilityChanged(View.VISIBLE);
        // The threads are captured right after the window becomes visible, so hiding it next
        // happens before the pages are computed.
        Thread calculate = ReflectionHelpers.getField(viewer, "mThread_Calculate");
        Thread preload = ReflectionHelpers.getField(viewer, "mThread_PageBitmap");
        flip.dispatchWindowVisibilityChanged(View.GONE);
        flip.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Each captured thread gets up to 2 s to finish after the hide and show; the fields must
        // not be null afterwards.
        calculate.join(2000);
        preload.join(2000);
        assertFalse(calculate.isAlive() || preload.isAlive());
        assertNotNull(ReflectionHelpers.getField(viewer, "mThread_Calculate"));
        assertNotNull(ReflectionHelpers.getField(viewer, "mThread_PageBitmap"));
        viewer.surfaceDestroyed();
    }
}
