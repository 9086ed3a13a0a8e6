/*
 * Static Android helpers that share one registered Application, used for display sizing, toasts,
 * connectivity, locale, currency and cache housekeeping. init must run first, because almost every
 * helper reaches the platform through sApplication, and getContext throws if it is still null.
 * Posting, toasts and the post helpers all go through one lazily created Handler, which is bound
 * to the looper of the thread that first asks for it. Several values are worked out once and
 * cached in static fields: tablet flag, display width and height, version code and name, country
 * and language codes. Later calls return these cached values, even after the configuration
 * changes. Activities join and leave a shared Vector through attach and detach, which the finish
 * and stack-dump helpers read.
 */
package com.cyrerio.smmlib.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.neovisionaries.i18n.CountryCode;
import com.neovisionaries.i18n.CurrencyCode;
import com.neovisionaries.i18n.LanguageCode;
import com.neovisionaries.i18n.LocaleCode;
import com.cyrerio.smmlib.core.ISMMProject;
import com.cyrerio.smmlib.core.SMMLog;
import com.cyrerio.smmlib.core.SMMProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class SMM_Tool_App extends SMMProject {

    public static final int OnCreate = -100;
    public static final int Logined = -101;
    public static final int FromUserAction = -200;
    /**
     * Set by init or setApplication; every Context lookup below depends on it, so it must be
     * non-null before any other helper runs.
     */
    private static Application sApplication = null;
    /**
     * Created on first use by getHandler; the no-argument Handler binds to the calling thread's
     * Looper, so the first caller decides which thread runs posted work and toasts.
     */
    private static Handler sHandler = null;
    /**
     * Starts empty so the first getCountryISO call runs the lookup chain; once it holds two or
     * more characters it is reused as is.
     */
    private static String mCountryISO = "";
    private static String mLanguageISO = "";
    /**
     * Languages the app supports, in the order given to init; getLanguage falls back to the first
     * entry. Stays null if init received a null array.
     */
    private static ArrayList<String> mLanguage_List;
    /**
     * A Vector, so add and remove are synchronized; entries keep attach order, oldest first.
     */
    private static Vector<Activity> sAttachedActivity = new Vector<Activity>();

    /**
     * Stores the supported language list before registering the project, application and logger.
     * Passing no languages yields an empty list, which getLanguage treats the same as no
     * restriction because it checks size greater than zero. A null array leaves any earlier list
     * in place.
     */
    public static void init(ISMMProject pProject, Application pApplication, String pProjectName, boolean pDebugEnable, String... pLanguageArr) {
        if (pLanguageArr != null) {
            mLanguage_List = new ArrayList<String>();
            for (int i = 0; i < pLanguageArr.length; i++) {
                mLanguage_List.add(pLanguageArr[i]);
            }
        }
        SMMProject.setProject(pProject);
        SMM_Tool_App.setApplication(pApplication);
        SMMLog.init(pProjectName, pDebugEnable, new SMMLogWrapper_AndroidApp());
    }

    /**
     * The Handler is not replaced once made, so a first call from a background thread with a
     * Looper would route every later post and toast to that thread rather than the main one.
     */
    public static Handler getHandler() {
        if (SMM_Tool_App.sHandler == null) {
            SMM_Tool_App.sHandler = new Handler();
        }
        return SMM_Tool_App.sHandler;
    }

    public static void setApplication(Application pApplication) {
        SMM_Tool_App.sApplication = pApplication;
    }

    private static Application getApplication() {
        return SMM_Tool_App.sApplication;
    }

    /**
     * Duplicates are allowed; removeElement in detach drops only the first match, so an activity
     * attached twice needs two detaches.
     */
    public static void attach(Activity pActivity) {
        SMM_Tool_App.sAttachedActivity.add(pActivity);
    }

    public static void detach(Activity pActivity) {
        SMM_Tool_App.sAttachedActivity.removeElement(pActivity);
    }

    /**
     * Returns the live shared Vector, not a copy; changes made by callers affect what the finish
     * and stack helpers see.
     */
    public static Vector<Activity> getAttachedActivity() {
        return SMM_Tool_App.sAttachedActivity;
    }

    public static void finishAllAttachedActivity() {
        finishAllAttachedActivity(null);
    }

    /**
     * Activities are copied into an array first so the loop is not disturbed if the Vector changes
     * while activities finish. A null exception finishes every entry; otherwise only the one
     * identical instance is skipped.
     */
    public static void finishAllAttachedActivity(Activity pExceptActivity) {
        Vector<Activity> vResult = SMM_Tool_App.getAttachedActivity();
        Activity[] vResultArr = vResult.toArray(new Activity[vResult.size()]);
        for (int i = 0; i < vResultArr.length; i++) {
            if (pExceptActivity != null) {
                if (pExceptActivity != vResultArr[i]) {
                    vResultArr[i].finish();
                }
            } else {
                vResultArr[i].finish();
            }
        }
    }

    /**
     * Builds a text dump from the most recently attached activity back to the oldest, one toString
     * per line, with each FragmentActivity followed by its support fragments. Returns an empty
     * string when nothing is attached.
     */
    public static String getActivityStack() {
        if (sAttachedActivity.size() > 0) {
            StringBuilder vResultActivity = new StringBuilder();
            for (int i = sAttachedActivity.size() - 1; i >= 0; i--) {
                Activity vActivity = sAttachedActivity.get(i);
                vResultActivity.append(vActivity.toString() + "\n");

                if (vActivity instanceof FragmentActivity) {
                    Iterator vIterator = ((FragmentActivity) vActivity).getSupportFragmentManager().getFragments().iterator();
                    while (vIterator.hasNext()) {
                        Fragment vFragment = (Fragment) vIterator.next();
                        vResultActivity.append(vFragment.toString() + "\n");
                    }
                }
            }
            return vResultActivity.toString();
        }

        return "";
    }

    public static boolean checkIfAppHasPermission(String pPermission) {
        // checkCallingOrSelfPermission also grants when the app itself holds the permission, so
        // outside an IPC call this tests the app's own manifest grants.
        if (SMM_Tool_App.getContext().checkCallingOrSelfPermission(pPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when nothing qualifies, when the pre-Lollipop path lacks the task permission,
     * or when any step throws, since the Throwable is only logged.
     */
    public static String getForegroundAppPackageName() {
        String vResult = null;
        try {
            ActivityManager vActivityManager = ((ActivityManager) SMM_Tool_App.getContext().getSystemService(Context.ACTIVITY_SERVICE));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The first running process at foreground importance is taken, and its process name
                // is what gets compared with the package name. A null list throws here and ends as
                // a null result.
                for (ActivityManager.RunningAppProcessInfo currentInfo : vActivityManager.getRunningAppProcesses()) {
                    if (currentInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        vResult = currentInfo.processName;
                        break;
                    }
                }
            } else {
                // Before Lollipop the top task is read through getRunningTasks, which needs the
                // task permission; without it the result stays null.
                boolean vPermissionGranted = SMM_Tool_App.checkIfAppHasPermission(android.Manifest.permission.GET_TASKS);
                if (vPermissionGranted) {
                    List<ActivityManager.RunningTaskInfo> vTaskInfoArr = vActivityManager.getRunningTasks(1);
                    // Only the first task is requested, so a non-empty list means its top activity
                    // is the foreground one.
                    if (vTaskInfoArr.isEmpty() == false) {
                        vResult = vTaskInfoArr.get(0).topActivity.getPackageName();
                    }
                }
            }
        } catch (Throwable e) {
            SMMLog.ex(e);
        }

        return vResult;

    }

    /**
     * Compares the foreground name case-insensitively with this app's package name. A null
     * foreground name or any exception gives false. On Lollipop and later the compared value is a
     * process name, so a process with a custom name never matches.
     */
    public static boolean isForeground() {
        try {
            String vForegroundAppPackageName = SMM_Tool_App.getForegroundAppPackageName();

            if (vForegroundAppPackageName != null && SMM_Tool_App.getContext().getPackageName() != null) {
                return vForegroundAppPackageName.equalsIgnoreCase(SMM_Tool_App.getContext().getPackageName());
            }
        } catch (Throwable e) {
            SMMLog.ex(e);
        }

        return false;
    }

    /**
     * Shared counter behind getNewUniqueIdForView; the first id handed out is 1 because
     * incrementAndGet runs before returning.
     */
    private static AtomicInteger sUniqueIDGenerator = new AtomicInteger();

    /**
     * Atomic increment, so concurrent callers never receive the same value until the int wraps
     * around.
     */
    public static int getNewUniqueIdForView() {
        return SMM_Tool_App.sUniqueIDGenerator.incrementAndGet();
    }

    /**
     * Depth first: every descendant is invalidated before the view itself, and a plain View skips
     * straight to its own invalidate.
     */
    public static void invalidateRecursive(View pView) {
        if (pView instanceof ViewGroup) {
            ViewGroup vViewGroup = (ViewGroup) pView;
            for (int i = 0; i < vViewGroup.getChildCount(); i++) {
                View vChildView = vViewGroup.getChildAt(i);
                SMM_Tool_App.invalidateRecursive(vChildView);
            }
        }

        pView.invalidate();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Null means not yet computed; after the first isTablet call it holds the answer for the rest
     * of the process.
     */
    private static Boolean sIsTablet = null;

    /**
     * A device counts as a tablet only when its screen layout is at least large, its density is
     * one of the listed buckets and its pixel shape is narrower than 3:4. Any other case caches
     * false.
     */
    public static boolean isTablet() {
        // when this method was already called, reuse the cached value.
        if (sIsTablet != null) return sIsTablet;
        Context app = getApplication().getApplicationContext();
        boolean isLargeTabletDevice = (app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE; //tablet device is large size
        if (isLargeTabletDevice) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
                    metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                log("Is Tablet Device");
                log("isTablet metrics:" + metrics.widthPixels + "," + metrics.heightPixels);
                // The aspect test compares width to height at 3:4 without division. For 768x1024,
                // 3072 >= 3072 gives false; for 600x1024, 2400 < 3072 gives true.
                if (metrics.widthPixels * 4 >= metrics.heightPixels * 3) {
                    log("isTablet Optimus View return false");
                    sIsTablet = false;
                } else {
                    sIsTablet = true;
                }
            }
        }
        // Reached with null when the layout is not large or the density is not listed, so those
        // devices are cached as non-tablets.
        if (sIsTablet == null) {
            sIsTablet = false;
            log("Is NOT Tablet Device");
        }
        return sIsTablet;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return SMM_Tool_App.getContext().getResources().getDisplayMetrics();
    }

    /**
     * Converts dp to pixels with an extra 1.5 factor on tall low-density screens. Example: density
     * 1.0, medium dpi, height 1280 gives scale 1.5, so 10dp becomes (int)(15 + 0.5) = 15. At
     * density 2.0 and height 1920 the scale stays 2, so 10dp becomes 20.
     */
    public static int getPixelFromDP(float pDP) {
        DisplayMetrics vMetrics = SMM_Tool_App.getContext().getResources().getDisplayMetrics();
        int vResult = 0;

        float vScale = vMetrics.density;
        // Relies on getDisplayHeight, so the check uses the cached portrait-orientation height,
        // not the current window height.
        if (getDisplayHeight() >= 1024 && vMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            vScale *= 1.5f;
        }

        vResult = (int) ((pDP * vScale) + 0.5);
        return vResult;
    }

    /**
     * Inverse of getPixelFromDP using the same scale rule; the quotient is rounded to a whole
     * number before being returned as a float. Example: 45 px at scale 1.5 gives (int)(30 + 0.5) =
     * 30.
     */
    public static float getDPFromPixel(int pPixel) {
        DisplayMetrics vMetrics = SMM_Tool_App.getContext().getResources().getDisplayMetrics();
        float vResult = 0;

        float vScale = vMetrics.density;
        if (getDisplayHeight() >= 1024 && vMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            vScale *= 1.5f;
        }

        vResult = (int) ((pPixel / vScale) + 0.5);
        return vResult;
    }

    /**
     * Applies the styles to the text between the first two occurrences of token and strips both
     * tokens. Example with "a**b**c" and "**": start is 1 + 2 = 3 and end is 4, so the spans cover
     * "b", and the result reads "abc" with "b" styled. Returns the input unchanged when no closing
     * token follows.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
        int tokenLen = token.length();
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        if (start > -1 && end > -1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (CharacterStyle span : cs) {
                ssb.setSpan(span, start, end, 0);
            }

            // The closing token is removed first so the offsets of the opening token stay valid
            // for the second delete; reversing the order would shift start.
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);

            text = ssb;
        }
        return text;
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so pressed must come before
     * enabled, and the empty set last catches everything else, including the disabled state.
     */
    @SuppressWarnings("all")
    public static StateListDrawable createButtonDrawable(final int pResId, final int pResId_Pressed, int pResId_Disable) {
        StateListDrawable vResult = new StateListDrawable();

        // A missing resource is logged and the partly filled drawable is still returned, so some
        // states may have no image.
        try {
            vResult.addState(new int[]{android.R.attr.state_pressed}, SMM_Tool_App.getContext().getResources().getDrawable(pResId_Pressed));
            vResult.addState(new int[]{android.R.attr.state_enabled}, SMM_Tool_App.getContext().getResources().getDrawable(pResId));
            vResult.addState(new int[]{}, SMM_Tool_App.getContext().getResources().getDrawable(pResId_Disable));
        } catch (Throwable e) {
            SMMLog.ex(e);
        }

        return vResult;
    }

    /**
     * Two-state variant: pressed, otherwise the normal image for every other state, including
     * disabled.
     */
    public static StateListDrawable createButtonDrawable(final int pResId, final int pResId_Pressed) {
        StateListDrawable vResult = new StateListDrawable();

        try {
            vResult.addState(new int[]{android.R.attr.state_pressed},
                    SMM_Tool_App.getContext().getResources().getDrawable(pResId_Pressed));
            vResult.addState(new int[]{},
                    SMM_Tool_App.getContext().getResources().getDrawable(pResId));
        } catch (Throwable e) {
            SMMLog.ex(e);
        }

        return vResult;
    }

    /**
     * Uses one image for both the selected and pressed states.
     */
    public static StateListDrawable createCheckButtonDrawable(final int pResId, final int pResId_SelectedOrPressed) {
        return createCheckButtonDrawable(pResId, pResId_SelectedOrPressed, pResId_SelectedOrPressed);
    }

    /**
     * Resolves all three resource ids at once; unlike the other resource overloads there is no
     * catch here, so a missing id throws to the caller.
     */
    public static StateListDrawable createCheckButtonDrawable(final int pResId, final int pResId_Selected, final int pResId_Pressed) {
        return createCheckButtonDrawable(SMM_Tool_App.getContext().getResources().getDrawable(pResId), SMM_Tool_App.getContext().getResources().getDrawable(pResId_Selected), SMM_Tool_App.getContext().getResources().getDrawable(pResId_Pressed));
    }

    public static StateListDrawable createCheckButtonDrawable(Drawable pDrawable, Drawable pDrawable_Selected) {
        return createCheckButtonDrawable(pDrawable, pDrawable_Selected, pDrawable_Selected);
    }

    /**
     * Pressed is listed before selected, so a selected item that is also being pressed shows the
     * pressed image.
     */
    public static StateListDrawable createCheckButtonDrawable(Drawable pDrawable, Drawable pDrawable_Selected, Drawable pDrawable_Pressed) {
        StateListDrawable vResult = new StateListDrawable();

        try {
            vResult.addState(new int[]{android.R.attr.state_pressed}, pDrawable_Pressed);
            vResult.addState(new int[]{android.R.attr.state_selected}, pDrawable_Selected);
            vResult.addState(new int[]{}, pDrawable);
        } catch (Throwable e) {
            SMMLog.ex(e);
        }

        return vResult;
    }

    /**
     * No try block, unlike the resource-id overloads; the drawables are added as given.
     */
    public static StateListDrawable createButtonDrawable(Drawable pDrawable, Drawable pDrawable_Pressed) {
        StateListDrawable vResult = new StateListDrawable();
        vResult.addState(new int[]{android.R.attr.state_pressed}, pDrawable_Pressed);
        vResult.addState(new int[]{}, pDrawable);
        return vResult;
    }

    public static StateListDrawable createButtonDrawable(Drawable pDrawable, Drawable pDrawable_Pressed, Drawable pDrawable_Disable) {
        StateListDrawable vResult = new StateListDrawable();
        vResult.addState(new int[]{android.R.attr.state_pressed}, pDrawable_Pressed);
        vResult.addState(new int[]{android.R.attr.state_enabled}, pDrawable);
        vResult.addState(new int[]{}, pDrawable_Disable);
        return vResult;
    }

    /**
     * Same first-match rule as the drawables: pressed color, then enabled color, and the last,
     * empty entry supplies the disabled color.
     */
    public static ColorStateList createColorDrawable(int pNormal_Color, int pPressed_Color, int pDisabled_Color) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        pPressed_Color,
                        pNormal_Color,
                        pDisabled_Color
                }
        );
    }

    /**
     * Any state that is not pressed, including disabled, gets the normal color.
     */
    public static ColorStateList createColorDrawable(int pNormal_Color, int pPressed_Color) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        pPressed_Color,
                        pNormal_Color
                }
        );
    }

    /**
     * Usable means the external storage root can be both read and written by this process.
     */
    public static boolean isUsableSDCard() {
        boolean vExternalStorageAvailable = false;
        File vSDCard_File = Environment.getExternalStorageDirectory();

        if (vSDCard_File.canRead() && vSDCard_File.canWrite()) {
            vExternalStorageAvailable = true;
        } else {
            vExternalStorageAvailable = false;
        }

        return vExternalStorageAvailable;
    }

    public static boolean isUSIMExist() {
        TelephonyManager vTelephony = (TelephonyManager) SMM_Tool_App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Only an explicit absent state counts as no card; unknown, locked or not ready states all
        // report true.
        return vTelephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT ? false : true;
    }

    /**
     * -1 marks the code as not yet read; the first successful lookup is cached for the process.
     */
    private static int sAppVersionCode = -1;

    public static final int getAppVersionCode() {
        if (SMM_Tool_App.sAppVersionCode < 0) {
            try {
                SMM_Tool_App.sAppVersionCode = SMM_Tool_App.getContext().getPackageManager().getPackageInfo(SMM_Tool_App.getContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // The lookup is for this app's own package, so this path turns an unexpected miss
                // into an unchecked exception without a message.
                throw new IllegalArgumentException();
            }
        }
        return SMM_Tool_App.sAppVersionCode;
    }

    /**
     * Null marks not yet read; if the package reports a null versionName, the lookup repeats on
     * every call.
     */
    private static String sAppVersionName = null;

    public static final String getAppVersionName() {
        if (SMM_Tool_App.sAppVersionName == null) {
            try {
                SMM_Tool_App.sAppVersionName = SMM_Tool_App.getContext().getPackageManager().getPackageInfo(SMM_Tool_App.getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException();
            }
        }
        return SMM_Tool_App.sAppVersionName;
    }

    /**
     * Returns a directory under the app cache dir, creating one level if missing; mkdir does not
     * create parent directories and its result is not checked.
     */
    public static File getCacheDir(String pName) {
        File vResult = new File(SMM_Tool_App.getContext().getCacheDir().getAbsolutePath() + "/" + pName);
        if (!vResult.exists()) {
            vResult.mkdir();
        }
        return vResult;
    }

    /**
     * Clears files under the whole app cache directory; the directories themselves are left in
     * place.
     */
    public static void clearApplicationCache() {
        File vCacheDir = SMM_Tool_App.getContext().getCacheDir();
        if (vCacheDir != null) {
            SMM_Tool_App.clearCache(vCacheDir);
        }
    }

    /**
     * Deletes the files in the given directory, descending into sub directories.
     *
     * @param pFileOrDirectory directory to clear
     */
    public static void clearCache(File pFileOrDirectory) {
        // Only plain files are deleted; directories are recursed into but never removed. Passing a
        // plain file makes listFiles return null, the length read throws, and the catch swallows
        // it, so nothing happens.
        File temp_file = pFileOrDirectory;
        int temp_fileSum = 0;

        if (temp_file == null) return;
        if (!temp_file.exists()) return;
        File filelist[] = temp_file.listFiles();
        try {
            for (temp_fileSum = 0; temp_fileSum < filelist.length; temp_fileSum += 1) {
                if (filelist[temp_fileSum].isDirectory()) {
                    clearCache(filelist[temp_fileSum]);
                } else {
                    // -- delete file
                    filelist[temp_fileSum].delete();
                }
            }
        } catch (Throwable e) {
            // ignore.
        }
    }

    /**
     * Runnable that builds and shows one Toast when the Handler runs it; each toast helper posts a
     * new instance instead of showing directly, so callers on any thread end up showing it on the
     * Handler's thread.
     */
    @SuppressWarnings("all")
    private static class Toaster implements Runnable {
        private CharSequence mText = "";
        private int mTime = -1;
        /**
         * -1 means keep the Toast's default placement; run only calls setGravity for values of
         * zero or more.
         */
        private int mGravity = -1;
        private int mXOffset = 0;
        private int mYOffset = 0;
        private View mView = null;

        /**
         * Used by the view-only helpers, so gravity stays -1 and placement is the default.
         */
        private Toaster(View pView, int pTime) {
            this.mView = pView;
            this.mTime = pTime;
        }

        public Toaster(View pView, int pTime, int pGravity, int pXOffset, int pYOffset) {
            this.mView = pView;
            this.mTime = pTime;
            this.mGravity = pGravity;
            this.mXOffset = pXOffset;
            this.mYOffset = pYOffset;
        }

        private Toaster(CharSequence pText, int pTime) {
            this.mText = pText;
            this.mTime = pTime;
        }


        /**
         * makeText builds the default text toast first; a custom view then replaces its content,
         * which is why the view constructors leave the text empty.
         */
        public void run() {
            Toast vResult = Toast.makeText(SMM_Tool_App.getApplication().getApplicationContext(), this.mText, this.mTime);
            if (this.mView != null) vResult.setView(this.mView);
            if (this.mGravity >= 0)
                vResult.setGravity(this.mGravity, this.mXOffset, this.mYOffset);


            vResult.show();
        }
    }

    public static void toast(int pTextResId) {
        SMM_Tool_App.getHandler().post(new Toaster(getApplication().getApplicationContext().getString(pTextResId), Toast.LENGTH_SHORT));
    }

    /**
     * The CharSequence overload keeps any spans as given, while the String overload below parses
     * the text as HTML first.
     */
    public static void toast(CharSequence pText) {
        SMM_Tool_App.getHandler().post(new Toaster(pText, Toast.LENGTH_SHORT));
    }

    /**
     * Html.fromHtml means markup in the string is rendered, and characters such as < or & are read
     * as HTML, not shown literally.
     */
    public static void toast(String pText) {
        SMM_Tool_App.getHandler().post(new Toaster(Html.fromHtml(pText), Toast.LENGTH_SHORT));
    }

    /**
     * The toastL family mirrors toast but uses Toast.LENGTH_LONG.
     */
    public static void toastL(int pTextResId) {
        SMM_Tool_App.getHandler().post(new Toaster(getApplication().getApplicationContext().getString(pTextResId), Toast.LENGTH_LONG));
    }

    public static void toastL(CharSequence pText) {
        SMM_Tool_App.getHandler().post(new Toaster(pText, Toast.LENGTH_LONG));
    }

    public static void toastL(String pText) {
        SMM_Tool_App.getHandler().post(new Toaster(Html.fromHtml(pText), Toast.LENGTH_LONG));
    }

    public static void toast(View pView) {
        SMM_Tool_App.getHandler().post(new Toaster(pView, Toast.LENGTH_SHORT));
    }

    public static void toast(View pView, int pGravity, int pXOffset, int pYOffset) {
        SMM_Tool_App.getHandler().post(new Toaster(pView, Toast.LENGTH_SHORT, pGravity, pXOffset, pYOffset));
    }

    public static void toastL(View pView) {
        SMM_Tool_App.getHandler().post(new Toaster(pView, Toast.LENGTH_LONG));
    }

    public static void toastL(View pView, int pGravity, int pXOffset, int pYOffset) {
        SMM_Tool_App.getHandler().post(new Toaster(pView, Toast.LENGTH_LONG, pGravity, pXOffset, pYOffset));
    }

    /**
     * Cached after the first computation; -1 or any non-positive value triggers a new lookup.
     */
    private static int sDeviceWidth = -1;

    /**
     * Returns the width as seen in portrait: in any non-portrait configuration the display's
     * height is taken instead. The first result is cached, so later rotations do not change it.
     */
    public static int getDisplayWidth() {
        Display vDisplay;

        if (sDeviceWidth > 0) {
            return sDeviceWidth;
        }

        vDisplay = ((WindowManager) getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean vIsNotPortrait = getApplication().getApplicationContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        if (vIsNotPortrait) {
            sDeviceWidth = vDisplay.getHeight();
        } else {
            sDeviceWidth = vDisplay.getWidth();
        }

        return sDeviceWidth;
    }

    /**
     * Example: a cached width of 1080 px at density 3.0 gives 360 dp.
     */
    public static float getDisplayWidthInDP() {
        return getDisplayWidth() / getContext().getResources().getDisplayMetrics().density;
    }

    private static int sDeviceHeight = -1;

    /**
     * Mirror of getDisplayWidth: in any non-portrait configuration the display's width stands in
     * for the height, and the first result is cached.
     */
    public static int getDisplayHeight() {
        Display vDisplay;

        if (sDeviceHeight > 0) {
            return sDeviceHeight;
        }

        vDisplay = ((WindowManager) getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean vIsNotPortrait = getApplication().getApplicationContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        if (vIsNotPortrait) {
            sDeviceHeight = vDisplay.getWidth();
        } else {
            sDeviceHeight = vDisplay.getHeight();
        }

        return sDeviceHeight;
    }

    /**
     * Takes the top of the window's visible frame as the status bar height and subtracts it from
     * the cached portrait height. Example: height 1920 and frame top 72 give 1848.
     */
    public static int getDisplayHeightWithoutStatusBar(Activity pActivity) {
        Rect vRect = new Rect();
        pActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(vRect);
        int statusBarHeight = vRect.top;
        int vContentViewTop = getDisplayHeight() - statusBarHeight;
        return vContentViewTop;
    }

    /**
     * Width relative to a 480 px reference; a 720 px wide screen gives 1.5.
     */
    private static float getDisplayWidthRate480() {
        return (float) SMM_Tool_App.getDisplayWidth() / (float) 480;
    }


    private static int sDeviceDefaultOrientation = -1;

    /**
     * Infers the device's natural orientation from whether the screen is taller than wide at the
     * current rotation, then maps the rotation to an ActivityInfo constant. Example: at
     * ROTATION_90 with width greater than height the device is natural portrait, so it returns
     * landscape.
     */
    private static int getDeviceOrientation_WithDisplaySizeAndRotation() {
        Display vDisplay = null;

        WindowManager vWindowsManager = (WindowManager) getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        vDisplay = vWindowsManager.getDefaultDisplay();

        int vRotation = vDisplay.getRotation();
        DisplayMetrics vDisplayMetrics = new DisplayMetrics();
        vWindowsManager.getDefaultDisplay().getMetrics(vDisplayMetrics);

        int vWidth = vDisplayMetrics.widthPixels;
        int vHeight = vDisplayMetrics.heightPixels;

        if (((vRotation == Surface.ROTATION_0 || vRotation == Surface.ROTATION_180) && vHeight > vWidth)
                || ((vRotation == Surface.ROTATION_90 || vRotation == Surface.ROTATION_270) && vWidth > vHeight)) {
            switch (vRotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    log("Unknown screen orientation. Defaulting to "
                            + "portrait.");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            switch (vRotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    log("Unknown screen orientation. Defaulting to "
                            + "landscape.");
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Returns a Configuration orientation constant, not an ActivityInfo one. A landscape
     * configuration at rotation 0 or 180, or a portrait one at 90 or 270, means the device's
     * natural orientation is landscape; every other case is treated as portrait.
     */
    @Deprecated
    public static int getDeviceDefaultOrientation() {
        Display vDisplay = null;

        WindowManager vWindowsManager = (WindowManager) getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        vDisplay = vWindowsManager.getDefaultDisplay();

        Configuration vConfiguration = getApplication().getApplicationContext().getResources().getConfiguration();
        int vRotation = vDisplay.getRotation();

        if (((vRotation == Surface.ROTATION_0 || vRotation == Surface.ROTATION_180) && vConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((vRotation == Surface.ROTATION_90 || vRotation == Surface.ROTATION_270) && vConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            sDeviceDefaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            sDeviceDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        return sDeviceDefaultOrientation;
    }

    /**
     * Maps the current rotation to an ActivityInfo orientation depending on the natural
     * orientation. Returns -1 if the rotation is none of the four Surface values.
     */
    public static int getDisplayOrientation() {
        int vResult = -1;
        Display vDisplay = null;

        WindowManager vWindowsManager = (WindowManager) getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        vDisplay = vWindowsManager.getDefaultDisplay();

        int vDeviceDefaultOrientation = SMM_Tool_App.getDeviceDefaultOrientation();
        if (vDeviceDefaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (vDisplay.getRotation()) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            switch (vDisplay.getRotation()) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        return vResult;
    }

    /**
     * Scales a length given for a 480 px wide screen. Example: width 720 and pRate 100 give
     * (int)(1.5 * 100) = 150 px.
     */
    public static int getPixelDW(float pRate) {
        return (int) (SMM_Tool_App.getDisplayWidthRate480() * pRate);
    }

    /**
     * Returns the first non-loopback address found while walking interfaces in enumeration order,
     * which can be IPv4 or IPv6. Returns null when none exists or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface vIntf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = vIntf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress vInetAddress = enumIpAddr.nextElement();
                    if (!vInetAddress.isLoopbackAddress()) {
                        return vInetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            SMMLog.ex(ex);
        }
        return null;
    }

    public static boolean isWifiAvailable() {
        ConnectivityManager vIManager = (ConnectivityManager) SMM_Tool_App.getApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (vIManager == null) {
            return false;
        }

        NetworkInfo vWifiNetwork = vIManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (vWifiNetwork != null) {
            // Counts Wi-Fi only when it is both available and connected; a missing Wi-Fi
            // NetworkInfo means false.
            return vWifiNetwork.isAvailable() && vWifiNetwork.isConnected();
        }
        return false;
    }

    private static boolean isNetworkAvailaible(ConnectivityManager pIManager, int pType) {
        NetworkInfo vNetworkInfo = pIManager.getNetworkInfo(pType);
        if (vNetworkInfo != null) {
            return vNetworkInfo.isAvailable() && vNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Checks mobile, then Wi-Fi, then WiMAX on Gingerbread and later, stopping at the first type
     * that is available and connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager vIManager = (ConnectivityManager) SMM_Tool_App.getApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (vIManager == null) {
            return false;
        }

        if (isNetworkAvailaible(vIManager, ConnectivityManager.TYPE_MOBILE)) {
            return true;
        }

        if (isNetworkAvailaible(vIManager, ConnectivityManager.TYPE_WIFI)) {
            return true;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            if (isNetworkAvailaible(vIManager, ConnectivityManager.TYPE_WIMAX)) {
                return true;
            }
        }
        return false;
    }

    public static void vibrate(int pInterval) {
        // pInterval is passed to the vibrator as milliseconds; a null Vibrator service would throw
        // here.
        Vibrator vVibrator = (Vibrator) SMM_Tool_App.getApplication().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vVibrator.vibrate(pInterval);
    }

    /**
     * Resolves the cached ISO code through the i18n library; an empty or unknown code gives
     * whatever getByCode returns for it, so null is possible.
     */
    public static CountryCode getCountry() {
        return CountryCode.getByCode(SMM_Tool_App.getCountryISO());
    }

    /**
     * Tries the SIM country, then the network country, then the locale, accepting the first value
     * with at least two characters and uppercasing the telephony codes. If all fail it caches an
     * empty string, and later calls repeat the chain because the length stays below two.
     */
    public static String getCountryISO() {
        if (mCountryISO == null || mCountryISO.length() < 2) {
            try {
                mCountryISO = (((TelephonyManager) getApplication().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase());
            } catch (Throwable e) {
                mCountryISO = null;
            }
        }

        if (mCountryISO == null || mCountryISO.length() < 2) {
            try {
                mCountryISO = (((TelephonyManager) getApplication().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase());
            } catch (Throwable e) {
                mCountryISO = null;
            }
        }

        if (mCountryISO == null || mCountryISO.length() < 2) {
            // Last fallback uses the configuration locale; the enum name is the two-letter code,
            // such as KR for Korea.
            CountryCode vCountry = CountryCode.getByLocale(SMM_Tool_App.getLocale());
            mCountryISO = (vCountry == null) ? null : vCountry.name();
        }

        if (mCountryISO == null || mCountryISO.length() < 2) {
            mCountryISO = "";
        }
        return mCountryISO;
    }

    /**
     * Returns the locale's language when no supported list is set. With a list, any language not
     * in it, or not recognized, is replaced by the first listed one. Example: list {"en", "ko"}
     * and locale "fr" yield en.
     */
    public static LanguageCode getLanguage() {
        LanguageCode vResult = LanguageCode.getByCode(SMM_Tool_App.getLanguageISO());
        if (mLanguage_List != null && mLanguage_List.size() > 0) {
            // fall back to the first supported language
            if (vResult == null || !mLanguage_List.contains(vResult.name())) {
                vResult = LanguageCode.getByCode(mLanguage_List.get(0));
            }
        }
        return vResult;
    }

    /**
     * The locale language is cached once it has two or more characters; otherwise an empty string
     * is cached and the lookup repeats on the next call.
     */
    public static String getLanguageISO() {
        if (mLanguageISO == null || mLanguageISO.length() < 2) {
            mLanguageISO = SMM_Tool_App.getLocale().getLanguage();
        }

        if (mLanguageISO == null || mLanguageISO.length() < 2) {
            mLanguageISO = "";
        }
        return mLanguageISO;
    }

    public static LocaleCode getLocaleCode() {
        return LocaleCode.getByLocale(SMM_Tool_App.getLocale());
    }

    /**
     * Picks the first currency of the resolved country unless it is UNDEFINED; otherwise it falls
     * back by language. The result is then narrowed to USD, CNY, JPY or KRW, with USD covering
     * everything else.
     */
    public static CurrencyCode getCurrency() {
        List<CurrencyCode> Contents = CurrencyCode.getByCountry(SMM_Tool_App.getCountryISO());

        SMM_Tool_App.log("getCurrency CrrencyCode arrSize:" + Contents.size());

        for (CurrencyCode currency : Contents) {
            SMM_Tool_App.log("getCurrency CrrencyCode getName:" + currency + " Numeric:" + currency.getNumeric());
        }

        CurrencyCode vResult = null;
        try {
            if (Contents != null && Contents.size() != 0 && Contents.get(0) != CurrencyCode.UNDEFINED) {
                vResult = Contents.get(0);
            } else {
                // A null language makes this enum switch throw, and the catch below turns that
                // into USD.
                switch (SMM_Tool_App.getLanguage()) {
                    case ko:
                        vResult = CurrencyCode.KRW;
                        break;
                    case zh:
                        vResult = CurrencyCode.CNY;
                        break;
                    case ja:
                    case tw:
                        vResult = CurrencyCode.JPY;
                        break;
                    default:
                        vResult = CurrencyCode.USD;
                        break;
                }
            }
        } catch (Throwable e) {
            SMMLog.ex(e);
            vResult = CurrencyCode.USD;
        }

        if (vResult == null) {
            vResult = CurrencyCode.USD;
        }

        // only these currencies are supported; anything else falls back to USD
        switch (vResult) {
            case USD:
            case CNY:
            case JPY:
            case KRW:
                break;
            default:
                vResult = CurrencyCode.USD;
                break;
        }

        return vResult;
    }

    public static Locale getLocale() {
        // Reads the locale from the application's current configuration on every call, so unlike
        // the country and language codes it is never cached.
        return SMM_Tool_App.getContext().getResources().getConfiguration().locale;
    }

    /**
     * The post helpers share the Handler from getHandler, so postCancel only removes runnables
     * queued through these helpers or that same Handler.
     */
    public static void post(Runnable pRunnable) {
        SMM_Tool_App.getHandler().post(pRunnable);

    }

    public static void postDelayed(Runnable pRunnable, long pDelayMillis) {
        SMM_Tool_App.getHandler().postDelayed(pRunnable, pDelayMillis);
    }

    public static void postCancel(Runnable pRunnable) {
        SMM_Tool_App.getHandler().removeCallbacks(pRunnable);
    }

    /**
     * Throws NullPointerException if called before init or setApplication.
     */
    public static Context getContext() {
        return sApplication.getApplicationContext();
    }

    public static FileInputStream openAppFileInput(String pName) throws FileNotFoundException {
        return SMM_Tool_App.getApplication().getApplicationContext().openFileInput(pName);
    }

    /**
     * pMode takes the Context file modes; the file lives in the app's private files directory, as
     * with openAppFileInput and deleteAppFile.
     */
    public static FileOutputStream openAppFileOutput(String pName, int pMode) throws FileNotFoundException {
        return SMM_Tool_App.getApplication().getApplicationContext().openFileOutput(pName, pMode);
    }

    public static boolean deleteAppFile(String pName) {
        return SMM_Tool_App.getApplication().getApplicationContext().deleteFile(pName);
    }


    /**
     * Converts dp to pixels with an extra 1.5 factor on devices that isTablet reports as tablets.
     * Example: density 2.0 and value 10 give 20 px, or 30 px on a tablet. The first call may
     * compute and cache the tablet flag.
     */
    public static int dp(float value) {
        float vResult = value * SMM_Tool_App.getApplication().getApplicationContext().getResources().getDisplayMetrics().density;
        if (isTablet())
            vResult *= 1.5f;

        return (int) (vResult + 0.5f);
    }

    /**
     * Same conversion as dp without the tablet factor: value times density, rounded to the nearest
     * pixel.
     */
    public static int dpp(float value) {
        float vResult = value * SMM_Tool_App.getApplication().getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (vResult + 0.5f);
    }

    private static void log(String pMessage) {
    }
}
