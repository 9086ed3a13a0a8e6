/*
 * Exercises JMManager_Bitmap and AsyncTask_Void inside the running app. The bitmap test acquires
 * the same file, asset or resource for two owner objects and checks sharing, sizing and when
 * release recycles; the task test checks hook order and threads, then that cancelling a running
 * task finishes it once.
 */
package com.cyrelix.lib.android;

import android.graphics.Bitmap;
import android.os.Looper;

import com.cyrelix.lib.android.manager.JMManager_Bitmap;
import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library's bitmap cache and background task helper, inside the app. */
@RunWith(AppTestRunner.class)
public class HelpersTest {
    /**
     * A fresh folder per test, deleted afterwards, holds the copied image.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startApp() {
        AppHost.start();
    }

    @Test
    public void bitmapsAreSharedByKeySizedAndReleased() throws Exception {
        File png = folder.newFile("button.png");
        // The source path is relative, so the test must run from the module directory.
        Files.copy(Paths.get("src/main/res/drawable/btn_back.png"), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Two owners: a bitmap is recycled only when no owner holds it any longer.
        Object screen = new Object(), other = new Object();

        Bitmap full = JMManager_Bitmap.acquire(screen, png.getPath());
        assertEquals(275, full.getWidth());
        assertSame(full, JMManager_Bitmap.acquire(other, png.getPath()));
        // Release returns false while another owner still holds the bitmap, and true on the last
        // release, which recycles it.
        assertFalse(JMManager_Bitmap.release(screen, full));
        assertTrue(JMManager_Bitmap.release(other, full));
        assertTrue(full.isRecycled());

        // Asked for 100x50, the result covers the box: for this image the height lands on 50 and
        // the width is at least 100.
        Bitmap covered = JMManager_Bitmap.acquire(screen, png.getPath(), 100, 50);
        assertEquals(50, covered.getHeight());
        assertTrue(covered.getWidth() >= 100);

        Bitmap asset = JMManager_Bitmap.acquire_Asset(screen, "photo.png");
        assertEquals(461, asset.getWidth());
        assertSame(asset, JMManager_Bitmap.acquire_Asset(other, "photo.png"));
        Bitmap assetCovered = JMManager_Bitmap.acquire_Asset(screen, "photo.png", 100, 50);
        assertTrue(assetCovered.getWidth() >= 100 && assetCovered.getHeight() >= 50);

        Bitmap resource = JMManager_Bitmap.acquire_Resource(screen, R.drawable.btn_refresh);
        assertNotNull(resource);
        // Resource bitmaps are held under "Resource_" plus the resource id.
        assertTrue(JMManager_Bitmap.isAcquired(screen, "Resource_" + R.drawable.btn_refresh));

        JMManager_Bitmap.releaseAll(screen);
        // releaseAll frees every hold of screen and the recycling is awaited, not expected at
        // once; the unsized asset lives on because other still holds it.
        AppHost.waitFor(() -> resource.isRecycled() && covered.isRecycled() && assetCovered.isRecycled());
        assertFalse(asset.isRecycled());
        assertFalse(JMManager_Bitmap.isAcquired(screen, "Resource_" + R.drawable.btn_refresh));
    }

    @Test
    public void asyncTaskHooksRunInOrderAndCancelFinishesOnce() throws Exception {
        List<String> steps = new ArrayList<>();
        new AsyncTask_Void() {
            @Override public void task1_InPreExecute() { steps.add("pre"); }
            @Override public void task2_InBackground() { steps.add("background"); publishProgress(50); }
            // Tags the step when it runs on the main looper, showing progress is delivered on the
            // UI thread.
            @Override public void task3_InProgressUpdate(int progress) { steps.add("progress " + progress + (Looper.myLooper() == Looper.getMainLooper() ? " on UI" : "")); }
            @Override public void task9_InPostExecute(Throwable throwable, boolean isCancelled) { steps.add("post " + isCancelled); }
        }.executeAsyncTask();
        AppHost.waitFor(() -> steps.contains("post false"));
        assertEquals(List.of("pre", "background", "progress 50 on UI", "post false"), steps);

        List<String> finishes = new ArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask_Void slow = new AsyncTask_Void() {
            @Override public void task2_InBackground() throws Throwable { started.countDown(); Thread.sleep(10000); }
            @Override public void task9_InPostExecute(Throwable throwable, boolean isCancelled) { finishes.add("post " + isCancelled + " " + (throwable instanceof InterruptedException)); }
        };
        slow.executeAsyncTask();
        // The latch makes the cancel land while the background sleep is under way.
        started.await();
        slow.cancelAsyncTask();
        AppHost.waitFor(() -> !finishes.isEmpty());
        // A short wait and a second drain give any repeated finish time to show up.
        Thread.sleep(100);
        AppHost.idle();
        assertTrue(slow.isAsyncTaskCancelled());
        // One finish only, seeing isCancelled true and the InterruptedException from the sleep.
        assertEquals(List.of("post true true"), finishes);
    }
}
