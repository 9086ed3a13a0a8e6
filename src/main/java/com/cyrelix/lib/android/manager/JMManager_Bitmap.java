/*
 * Keeps a reference-counted cache of decoded bitmaps, keyed by a string built from the source: a
 * file path, "asset:" plus a name, or "Resource_" plus an id, with the target width and height
 * appended for scaled decodes. Every acquire method first calls tryAcquire to reuse an existing
 * entry and record the caller as a holder. On a miss it decodes the image and registers it through
 * acquire(obj, key, image). release drops one holder from the entries holding a given bitmap, and
 * releaseAll drops a holder from every entry on a background queue; either one recycles and
 * removes an entry once its holder list is empty.
 */
package com.cyrelix.lib.android.manager;

import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMTable;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JMManager_Bitmap
{
    /**
     * Returned by getCreatedBitmaps; no method shown here adds entries to it.
     */
    private static JMTable<String, Bitmap>                sBitmap         = new JMTable<String, Bitmap>();

    /**
     * Stays null until the first releaseAll call creates and starts it; after that, every
     * releaseAll task runs on its one worker thread.
     */
    private static TaskQueue                              sTaskQueue;

    /**
     * Maps each cache key to its entry. The map is synchronized, but iterating it still needs an
     * explicit lock on the map, which every loop here takes.
     */
    private static Map<String, AcquiredBitmap> sAcquiredBitmaps = Collections.synchronizedMap(new HashMap<String, AcquiredBitmap>()); // Dynamic

    /**
     * One cache entry. Every add site checks indexOf before adding, so a holder appears at most
     * once in the list, and the entry leaves the map as soon as the list becomes empty.
     */
    private static class AcquiredBitmap
    {
        /**
         * Holders are matched with equals through indexOf, contains and remove, so any two equal
         * objects count as the same holder.
         */
        List<Object>     mAcquiredInstance  = Collections.synchronizedList(new Vector<Object>());
        Bitmap           mBitmap            = null;
    }

    // Dynamic Dictionary
    // Acquired Class Instance Dictionary. If the Value of the Class Instance's
    // Count is 0, the Key of the Collection is released
    private static class ReleaseAll implements Runnable
    {
        /**
         * The holder whose acquisitions this task drops from every entry.
         */
        private Object mAcquiredObj;

        public ReleaseAll(final Object pAcquiredObj)
        {
            mAcquiredObj = pAcquiredObj;
        }

        /**
         * Any Throwable is caught and logged so that a failing release never ends the TaskQueue
         * worker thread.
         */
        @Override
        public void run()
        {
            try
            {
                // Lock order here and elsewhere is sAcquiredBitmaps first, then an entry's holder list; keeping
                // that order avoids two threads each holding one lock while waiting for the other.
                synchronized (sAcquiredBitmaps)
                {
                    JMManager_Bitmap.log("\n");
                    JMManager_Bitmap.log("=== releaseAll Bitmap STA DD size before pAcquiredObj:" + mAcquiredObj + " " + sAcquiredBitmaps.size());
                    JMVector<String> vRemoveKeyList = new JMVector<String>();
                    for (String keyStr : sAcquiredBitmaps.keySet())
                    {
                        AcquiredBitmap ab = sAcquiredBitmaps.get(keyStr);
                        synchronized (ab.mAcquiredInstance)
                        {
                            // Only entries this holder acquired are changed; the holder lists of
                            // other entries stay untouched.
                            if (0 <= ab.mAcquiredInstance.indexOf(mAcquiredObj))
                            {
                                ab.mAcquiredInstance.remove(mAcquiredObj);
                                JMManager_Bitmap.log("=== releaseAll remove " + ab.mAcquiredInstance.size());
                                if (ab.mAcquiredInstance.size() <= 0)
                                {
                                    JMManager_Bitmap.log("=== releaseAll Recycle Key:" + keyStr + " Bitmap:" + ab.mBitmap);
                                    // The bitmap is recycled while the map lock is still held, so
                                    // no tryAcquire on another thread can hand it out between the
                                    // recycle and the key's removal.
                                    ab.mBitmap.recycle();
                                    // Keys are collected and removed after the loop because
                                    // removing from sAcquiredBitmaps while iterating its keySet would throw
                                    // ConcurrentModificationException.
                                    vRemoveKeyList.add(keyStr);
                                }
                            }
                        }
                    }

                    for (String keyStr : vRemoveKeyList)
                    {
                        JMManager_Bitmap.log("remove Key: " + keyStr);
                        sAcquiredBitmaps.remove(keyStr);
                    }
                    JMManager_Bitmap.log("=== releaseAll Bitmap STA DD size after pAcquiredObj:" + mAcquiredObj + " " + sAcquiredBitmaps.size()+"\n");
                }
            }
            catch (Throwable ex)
            {
                JMLog.ex(ex);
            }
        }
    }
    
    /**
     * Runs queued Runnables one at a time, first in first out, on a single daemon thread: addTask
     * appends a task and wakes the worker, and getNextTask blocks while the list is empty.
     */
    private static class TaskQueue
    {
        private LinkedList<Runnable>              tasks              = new LinkedList<Runnable>();

        /**
         * Set true by start and false by stop, which getNextTask also calls when interrupted. The
         * loop reads it only before it fetches each task.
         */
        private boolean                           running;

        private Thread                            thread;

        private Runnable                          internalRunnable   = new InternalRunnable();
        
        private class InternalRunnable implements Runnable
        {
            @Override
            public void run()
            {
                internalRun();
            }
        }

        public TaskQueue()
        {
        }

        public void start()
        {
            // Calling start again while the queue is running does nothing, so it doesn't spawn
            // another worker thread.
            if (this.running == false)
            {
                this.thread = new Thread(this.internalRunnable);
                // As a daemon, the worker thread doesn't keep the process alive after the other
                // threads end.
                this.thread.setDaemon(true);
                this.running = true;
                this.thread.start();
            }
        }

        public void stop()
        {
            this.running = false;
        }

        public void addTask(Runnable r)
        {
            JMManager_Bitmap.log("addTask");
            synchronized (this.tasks)
            {
                this.tasks.addLast(r);
                // notify wakes only one waiting thread, which is enough here because only the
                // single worker thread ever waits on this list.
                this.tasks.notify();
            }
        }

        private Runnable getNextTask()
        {
            JMManager_Bitmap.log("getNextTask");
            synchronized (this.tasks)
            {
                if (this.tasks.isEmpty())
                {
                    try
                    {
                        this.tasks.wait(); // no more tasks to run - so tasks feels asleep 
                                           // until notifyed
                    }
                    catch (InterruptedException e)
                    {
                        this.stop();
                    }
                }
                // Takes the oldest task, so tasks run in the order addTask received them.
                return this.tasks.removeFirst();
            }
        }

        private void internalRun()
        {
            while (this.running)
            {
                Runnable r = this.getNextTask();
                // Each task runs in its own try block, so one task that throws is logged and the
                // worker goes on to the next task.
                try
                {
                    r.run(); // do not start it as a new Thread - we want to execute
                             // one task after the other not in parallel
                    Thread.yield(); // be nice to other threads ...
                }
                catch (Throwable t)
                {
                    JMLog.ex(t);
                }
            }
        }
    }

    /**
     * Returns the static table itself, not a copy, so every caller shares it and sees any change
     * made to it.
     */
    public static JMTable<String, Bitmap> getCreatedBitmaps()
    {
        return sBitmap;
    }

    /**
     * The key must be the same string the acquire call built: after a scaled acquire("/a.png",
     * obj, 300, 200) the key is "/a.png300200", so asking with "/a.png" returns false. The map
     * lock is released before the holder list is checked.
     */
    public static boolean isAcquired(Object pAcquiringObj, String pBitmapFilePath)
    {
        log("isAcquired pAcquiringObj:" + pAcquiringObj + " pBitmapFilePath:" + pBitmapFilePath);
        AcquiredBitmap acquired = null;
        synchronized (sAcquiredBitmaps)
        {
            acquired = sAcquiredBitmaps.get(pBitmapFilePath);     
        }

        if (acquired != null)
        {
            synchronized (acquired.mAcquiredInstance)
            {
                if (0 <= acquired.mAcquiredInstance.indexOf(pAcquiringObj))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles the hit path. When an entry exists, it adds the holder once and returns the cached
     * bitmap. On a miss it returns null and creates nothing. Lookup and add both happen under the
     * map lock, so the entry can't be removed in between.
     */
    private static Bitmap tryAcquire(Object pAcquiringObj, String pBitmapFilePath)
    {
        Bitmap b = null;
        synchronized (sAcquiredBitmaps)
        {
            AcquiredBitmap ab = sAcquiredBitmaps.get(pBitmapFilePath);
            if (ab != null)
            {
                synchronized (ab.mAcquiredInstance)
                {
                    if(ab.mAcquiredInstance.indexOf(pAcquiringObj)<0)
                        ab.mAcquiredInstance.add(pAcquiringObj);
                }
                b = ab.mBitmap;
            }
        }
        return b;
    }

    /**
     * Full-size asset decode. Decoding happens outside any lock, so two threads may decode the
     * same asset; the registering acquire then returns whichever bitmap reached the map first.
     */
    public static Bitmap acquire_Asset(Object pAcquiringObj, String pAssetFileName)
    {
        String keyStr = "asset:" + pAssetFileName;
        Bitmap b = tryAcquire(pAcquiringObj, keyStr);
        if (b == null)
        {
            Bitmap img = null;
            InputStream istr = null;
            try
            {
                istr = JMProject_AndroidApp.getContext().getAssets().open(pAssetFileName);
                img = BitmapFactory.decodeStream(istr);
                // If the decode returns null and no entry exists yet, acquire registers nothing
                // and returns null.
                b = acquire(pAcquiringObj, keyStr, img);
            }
            catch (Throwable ex)
            {
                JMLog.ex(ex);
                b = null;
                if (img != null)
                {
                    img.recycle();
                    img = null;
                }
            }
        }
        return b;
    }

    /**
     * Decodes in two passes: a bounds-only decode reads the dimensions, then the asset is decoded
     * with a sample size and scaled by createBitmap.
     */
    public static Bitmap acquire_Asset(Object pAcquiringObj, String pAssetFileName, final int pWidth, final int pHeight)
    {
        String keyStr = "asset:" + pAssetFileName + pWidth + pHeight;
        
        Bitmap b = tryAcquire(pAcquiringObj, keyStr);
        if (b == null)
        {
            InputStream istr = null;
            try
            {
                int scale = 1;
                int width_tmp, height_tmp;

                istr = JMProject_AndroidApp.getContext().getAssets().open(pAssetFileName);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(istr, null, options);

                width_tmp = options.outWidth;
                height_tmp = options.outHeight;

                // Each sample size is a truncated ratio, and the larger one is kept when either
                // exceeds 1. A 1600x1200 asset at 400x400 gives 4 and 3, so 4; a 600x500 asset at
                // 800x800 gives 0 and 0, so 1.
                scale = (int) ((float) width_tmp / pWidth);
                int ds = (int) ((float) height_tmp / pHeight);
                if (scale > 1 || ds > 1)
                {
                    if (ds > scale)
                        scale = ds;
                }
                else
                    scale = 1;

                // The bounds pass has consumed the stream, so the asset is closed and opened again
                // for the real decode.
                istr.close();

                istr = JMProject_AndroidApp.getContext().getAssets().open(pAssetFileName);
                Bitmap img = createBitmap(istr, scale, pWidth, pHeight);

                b = acquire(pAcquiringObj, keyStr, img);
                istr.close();
            }
            catch (Throwable ex)
            {
                JMLog.ex(ex);
                b = null;
            }
        }
        return b;
    }

    /**
     * Keyed by resource id alone, so every request for the same id shares one full-size bitmap.
     */
    public static Bitmap acquire_Resource(Object pAcquiringObj, int pResourceID)
    {
        String keyStr = "Resource_" + pResourceID;
        Bitmap b = tryAcquire(pAcquiringObj, keyStr);
        if (b == null)
        {
            Bitmap img = null;
            try
            {
                img = BitmapFactory.decodeResource(JMProject_AndroidApp.getContext().getResources(), pResourceID);
                b = acquire(pAcquiringObj, keyStr, img);
            }
            catch (Throwable ex)
            {
                JMLog.ex(ex);
                b = null;
                if (img != null)
                {
                    img.recycle();
                    img = null;
                }
            }
        }
        return b;
    }

    /**
     * Reads only the image header, because inJustDecodeBounds keeps pixels out of memory. Returns
     * null for a missing file or any exception. The finally block closes the stream and ignores
     * close errors.
     */
    public static Point getSize(String pBitmapFullFilePath)
    {
        FileInputStream istr = null;
        File file = null;
        try
        {
            file = new File(pBitmapFullFilePath);
            if (!file.exists())
                return null;

            istr = new FileInputStream(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(istr, null, options);
            return new Point(options.outWidth, options.outHeight);
        }
        catch (Throwable ex)
        {
            JMLog.ex(ex);
            return null;
        }
        finally
        {
            if (null != istr)
            {
                try
                {
                    istr.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Full-size decode with the path itself as key, so it never shares an entry with a scaled
     * acquire of the same file.
     */
    public static Bitmap acquire(Object pAcquiringObj, String pBitmapFullFilePath)
    {
        Bitmap b = tryAcquire(pAcquiringObj, pBitmapFullFilePath);
        if (b == null)
        {
            Bitmap img = null;
            try
            {
                img = BitmapFactory.decodeFile(pBitmapFullFilePath);
                b = acquire(pAcquiringObj, pBitmapFullFilePath, img);
            }
            catch (Throwable ex)
            {
                JMLog.ex(ex);
                b = null;
                if (img != null)
                {
                    img.recycle();
                    img = null;
                }
            }
        }
        return b;
    }

    /**
     * If either target side is below 10, it falls back to the full-size decode under the plain
     * path key. Otherwise the key is path, width and height joined, e.g. "/a.png" at 300x200 gives
     * "/a.png300200".
     */
    public static Bitmap acquire(Object pAcquiringObj, String pBitmapFullFilePath, final int pWidth, final int pHeight)
    {
        if ((pWidth < 10 || pHeight < 10))
        {
            return acquire(pAcquiringObj, pBitmapFullFilePath);
        }
        else
        {
            String keyStr = pBitmapFullFilePath + pWidth + pHeight;
            Bitmap b = tryAcquire(pAcquiringObj, keyStr);

            if (b == null)
            {
                FileInputStream istr = null;
                try
                {
                    istr = new FileInputStream(pBitmapFullFilePath);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(istr, null, options);

                    int width_tmp = options.outWidth;
                    float ratioWidth_tmp = (float) width_tmp / pWidth;

                    int height_tmp = options.outHeight;
                    float ratioHeight_tmp = (float) height_tmp / pHeight;

                    // The test uses float ratios but the sample size uses truncated ints. For
                    // 1200x900 at 300x400 the ratios are 4.0 and 2.25, giving 4 and 2, so 4. For
                    // 600x300 at 400x400 the ratio 1.5 passes the test, yet the sample size stays
                    // 1.
                    int scale = (int) ratioWidth_tmp;
                    int ds = (int) ratioHeight_tmp;
                    if (ratioWidth_tmp > 1 || ratioHeight_tmp > 1)
                    {
                        if (ds > scale)
                            scale = ds;
                    }
                    else
                        scale = 1;
                    // The bounds decode has read the stream to its end, so a fresh FileInputStream
                    // is opened for the sampled decode.
                    istr.close();

                    istr = new FileInputStream(pBitmapFullFilePath);
                    Bitmap img = createBitmap(istr, scale, pWidth, pHeight);

                    b = acquire(pAcquiringObj, keyStr, img);
                    istr.close();
                }
                catch (Throwable ex)
                {
                    JMLog.ex(ex);
                    b = null;
                }
            }
            return b;
        }
    }

    /**
     * Builds a new vector holding every cached bitmap this holder currently has, collected under
     * the map lock first and each entry's list lock second.
     */
    public static JMVector<Bitmap> getAcquiredBitmaps(Object pAcquiredObj)
    {
        JMVector<Bitmap> bitmaps = new JMVector<Bitmap>();
        synchronized (sAcquiredBitmaps)
        {
            for (Iterator<AcquiredBitmap> iterator = sAcquiredBitmaps.values().iterator(); iterator.hasNext();)
            {
                AcquiredBitmap ab = iterator.next();
                synchronized (ab.mAcquiredInstance)
                {
                    if (ab.mAcquiredInstance.contains(pAcquiredObj))
                    {
                        bitmaps.add(ab.mBitmap);
                    }
                }
            }
        }

        return bitmaps;
    }

    /**
     * Returns the live holder list of the first entry whose bitmap equals pBitmap, not a copy, so
     * callers iterating it must lock it. When no entry matches, it returns a new empty Vector.
     */
    public static List<Object> getAcquiredObjects(Bitmap pBitmap)
    {
        synchronized (sAcquiredBitmaps)
        {
            for (Iterator<AcquiredBitmap> iterator = sAcquiredBitmaps.values().iterator(); iterator.hasNext();)
            {
                AcquiredBitmap ab = iterator.next();
                if (ab.mBitmap.equals(pBitmap))
                    return ab.mAcquiredInstance;
            }
        }
        return new Vector<Object>();
    }

    /**
     * Decodes at full size and returns null on any failure. It doesn't close the stream; the
     * caller owns it.
     */
    public static Bitmap createBitmap(InputStream istr)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeStream(istr);
        }
        catch (Throwable ex)
        {
            JMLog.ex(ex);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Sample size 1 means a full decode followed by scaling. The result isn't registered in the
     * cache, so the caller owns it and must recycle it.
     */
    public static Bitmap createBitmap(File pFile, final int pWidth, final int pHeight)
    {
        InputStream istr = null;
        Bitmap b = null;
        try
        {
            istr = new FileInputStream(pFile);
            b = createBitmap(istr, 1, pWidth, pHeight);
            istr.close();
        }
        catch (Throwable ex)
        {
            JMLog.ex(ex);
            if (null != b)
            {
                if (!b.isRecycled())
                {
                    b.recycle();
                }
            }
            b = null;
        }
        return b;
    }

    /**
     * Decodes with the given sample size in ARGB_8888, then scales so that the image covers the
     * target box: one side equals the target, and the other is at least its target, up to integer
     * rounding. Nothing is cropped.
     */
    private static Bitmap createBitmap(InputStream istr, int pInSampleSize, final int pWidth, final int pHeight)
    {
        Bitmap bitmap = null;
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = pInSampleSize;
            bitmap = BitmapFactory.decodeStream(istr, null, options);

            // Multiplying by 100 keeps two digits of each width-to-height ratio in integer
            // arithmetic: a 200x100 target gives 200, and a 400x400 bitmap gives 100.
            final int cCurWidthRatio = (pWidth * 100) / pHeight;
            final int cBitmapWidthRatio = (bitmap.getWidth() * 100) / bitmap.getHeight();

            Bitmap resized;
            if (cCurWidthRatio > cBitmapWidthRatio)
            {
                // 이미지가 세로로 크다.
                // Example: for a 200x100 target and a 400x400 source, the width is 200 and cH is
                // 400*200/400 = 200, which is taller than the target.
                final int cH = (bitmap.getHeight() * pWidth) / bitmap.getWidth();
                resized = Bitmap.createScaledBitmap(bitmap, pWidth, cH, true);
            }
            else
            {
                // 이미지가 가로로 크다.

                // 가로를 기준으로 줄였을때 새로로 비지역이 남는 이미지.
                final int cW = (bitmap.getWidth() * pHeight) / bitmap.getHeight();
                resized = Bitmap.createScaledBitmap(bitmap, cW, pHeight, true);
            }
            // The intermediate full decode is freed here; only the scaled copy is returned.
            // createScaledBitmap hands back the decode itself when it already has the target
            // size, and that one is kept.
            if (resized != bitmap)
                bitmap.recycle();
            return resized;
        }
        catch (Throwable ex)
        {
            JMLog.ex(ex);
            // On failure the partial decode is freed if it still exists, and null is returned.
            if (null != bitmap)
            {
                if (!bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }
            return null;
        }
    }

    /**
     * Registers a decoded image under the map lock. A new entry is made only when the key is
     * absent and pImage is not null; the holder is then added once. The return value is the
     * entry's bitmap, which differs from pImage when the key already existed, and is null when the
     * key is absent and pImage is null.
     */
    static Bitmap acquire(Object pAcquiringObj, String pKey, Bitmap pImage)
    {
        Bitmap b = null;
        try
        {
            log("=== acquire Bitmap STA DD size before " + sAcquiredBitmaps.size() + " key:" + pKey + " obj:" + pAcquiringObj);

            synchronized (sAcquiredBitmaps)
            {
                AcquiredBitmap d = sAcquiredBitmaps.get(pKey);
                log("DD acquire from mem " + (d != null));

                if (d == null)
                {
                    if (pImage != null)
                    {
                        d = new AcquiredBitmap();
                        d.mBitmap = pImage;
                        sAcquiredBitmaps.put(pKey, d);
                    }
                }

                if (d != null)
                {
                    synchronized (d.mAcquiredInstance)
                    {
                        if(d.mAcquiredInstance.indexOf(pAcquiringObj)<0)
                            d.mAcquiredInstance.add(pAcquiringObj);
                    }
                    b = d.mBitmap;
                }

                log("=== acquire Bitmap STA DD size after " + sAcquiredBitmaps.size());
                return b;
            }
        }
        catch (final ActivityNotFoundException e)
        {
            // Unlike the branch below, this exception isn't logged; both branches recycle any
            // bitmap already taken from the entry and return null.
            if (b != null)
            {
                b.recycle();
                b = null;
            }
        }
        catch (Throwable ex)
        {
            JMLog.ex(ex);
            if (b != null)
            {
                b.recycle();
                b = null;
            }
        }
        return b;
    }

    /**
     * Entries are matched by bitmap equality, not by key, so every entry holding this bitmap loses
     * the holder. Returns true only if at least one entry dropped to no holders and was recycled;
     * an unknown holder or bitmap returns false.
     */
    public static boolean release(Object pAcquiringObj, Bitmap pImage)
    {
        log("release " + pAcquiringObj.toString() + ", " + pImage);
        boolean isRecycled = false;
        try
        {
            synchronized (sAcquiredBitmaps)
            {
                JMVector<String> vRemoveKeyList = new JMVector<String>();
                AcquiredBitmap ab;
                for (String keyStr : sAcquiredBitmaps.keySet())
                {
                    ab = sAcquiredBitmaps.get(keyStr);

                    if (ab.mBitmap.equals(pImage))
                    {
                        synchronized (ab.mAcquiredInstance)
                        {
                            if (0 <= ab.mAcquiredInstance.indexOf(pAcquiringObj))
                            {
                                ab.mAcquiredInstance.remove(pAcquiringObj);
                                if (ab.mAcquiredInstance.size() <= 0)
                                {
                                    isRecycled = true;
                                    ab.mBitmap.recycle();
                                    vRemoveKeyList.add(keyStr);
                                }
                            }
                        }
                    }
                }

                for (String keyStr : vRemoveKeyList)
                {
                    sAcquiredBitmaps.remove(keyStr);
                }
            }
        }
        catch (final Throwable ex)
        {
            JMLog.ex(ex);
        }
        return isRecycled;
    }

    /**
     * @param pAcquiredObj
     *            작업이 종료될 객체
     */
    public static void releaseAll(final Object pAcquiredObj)
    {
        // The queue is created on first use. releaseAll returns at once and the release runs later
        // on the worker thread, so isAcquired can still return true right after this call.
        if (sTaskQueue == null)
        {
            sTaskQueue = new TaskQueue();
            sTaskQueue.start();
        }
        sTaskQueue.addTask(new ReleaseAll(pAcquiredObj));
    }

    /**
     * Discards every message; callers still build the concatenated strings before calling it.
     */
    private static void log(final String pString)
    {
    }
}
