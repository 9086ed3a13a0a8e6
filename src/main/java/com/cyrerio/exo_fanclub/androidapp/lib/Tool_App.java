/*
 * Static helpers on top of SMM_Tool_App, whose inherited state (context, locale, the
 * attached-activity list, display width, toast) most methods rely on. It trims the shared activity
 * list and finishes activities, formats counts such as 1.5K, and converts between patterns,
 * strings, Dates and Calendars. It also detects whether this app is in the foreground, validates
 * email and password text, and adjusts views, fonts and backgrounds. Further helpers open external
 * apps and clear WebView session cookies. The only state it owns is the cached language code.
 * Android_App.onCreate calls init before anything else.
 */
package com.cyrerio.exo_fanclub.androidapp.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cyrelix.lib.core.JMLog;
import com.neovisionaries.i18n.LocaleCode;
import com.cyrerio.smmlib.android.SMM_Tool_App;
import com.cyrerio.smmlib.core.SMMLog;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

public class Tool_App extends SMM_Tool_App {

  /**
   * Cache for getLanguageISO; it is overwritten on every call.
   */
  private static String mLanguageISO = "";

  /**
   * Reference width for getDP: a px value measured against 1242 is scaled to the device's display
   * width.
   */
  static final float BASE_WIDTH = 1242f;

  protected static void log(String msg) {
    SMMLog.e("Tool_App] " + msg);
  }

  /**
   * True when target lies at least interval before system, or lies after system. With system 10000
   * and target 9000, interval 500 gives true (9500 >= 9000), while interval 2000 gives false
   * because 8000 < 9000 and target is not in the future.
   */
  public static boolean isNotInInterval(long system, long target, long interval) {
    return system - interval >= target || system < target;
  }

  public static boolean isNotInInterval(long target, long interval) {
    return isNotInInterval(System.currentTimeMillis(), target, interval);
  }

  public static void attach(final Activity activity) {
    /**********************************************************************************************
     *
     *  강제 삭제 기능을 구성한다. (20개를 초과할 경우 10번째 Activity를 종료한다.)
     *
     **/

    Vector<Activity> list = getAttachedActivity();

    // The trim happens only once the list holds 21 or more entries. The activity at zero-based
    // index 10 is finished, and the new activity is still appended afterwards.
    if (list.size() > 20) {

      log("attach remove activity size:" + list.size());
      Activity removeActivity = (Activity) list.get(10);
      removeActivity.finish();
    }


    /**********************************************************************************************
     *
     *  목록에 Activity를 하나 추가한다..
     *
     **/
    list.add(activity);
  }


  /**
   * Values below 1000, negatives included, are printed unchanged; larger values go through parse
   * with the unit that keeps the integer part below 1000.
   */
  public static String parseCount(int count) {

    StringBuilder str = new StringBuilder();

    if (count < 1000)
    {
      /** 0~999 : 000 (3 글자) */
      str.append(count);
    }
    else if (count < 1000 * 1000)
    {
      /** 1K ~ 999K : 000.0K (5 글자) */
      str.append(parse(count, 1000, "K"));
    }
    else if (count < 1000 * 1000 * 1000)
    {
      /** 1M ~ 999M : 000.0M (5 글자) */
      str.append(parse(count, 1000*1000, "M"));
    }
    else
    {
      /** 1B 이상 */
      str.append(parse(count, 1000*1000*1000, "B"));
    }

    return str.toString();
  }

  /**
   * Integer division by unit / 10 keeps one decimal digit. For count 1500 and unit 1000: x is 1,
   * 1500 / 100 is 15, and 15 % 10 is 5, so the result is "1.5K". For 2050, 2050 / 100 is 20 and
   * its last digit is 0, so the result is "2K". From 100 units up, for example 150000, only the
   * integer "150K" is shown.
   */
  public static String parse(int count, int unit, String unitStr) {

    StringBuilder str = new StringBuilder();
    int x = count / unit;

    if (count % unit != 0 && x < 100) {
      float y = (float) (count / (unit / 10)) / 10f;

      if (count / (unit / 10) % 10 == 0) {
        str.append(x).append(unitStr);
      } else
      str.append(String.format("%.1f", y)).append(unitStr);
    }
    else
    {
      str.append(x).append(unitStr);
    }

    return str.toString();
  }

  // Get Current Date
  public static String getCurrentDateString(String pattern) {
    return getDateToString(pattern, System.currentTimeMillis());
  }

  /**
   * Formats in the default locale and time zone on every call.
   */
  public static String getDateToString(String pattern, long timeMillis) {

    SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
    return formatter.format(timeMillis);
  }

  // Get calendar from date string
  public static Calendar getStringToCalendar(String pattern, String date) {

    // If parsing fails, the error is printed and the Calendar keeps the current time rather than
    // failing.
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    Calendar c = Calendar.getInstance();

    try {
      c.setTime(dateFormat.parse(date));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return c;
  }

  // Get calendar from time in millis
  public static Calendar getStringToCalendar(long date) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(date);

    return c;
  }

  public static LocaleCode getFanbookLocaleCode() {
    return LocaleCode.getByLocale(Tool_App.getLocale());
  }

  // Get Calendar to date String
  public static String getCalendarToString(String pattern, Calendar cal) {
    SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
    return formatter.format(cal.getTime());
  }

  /** 원하는 형식으로 출력된 날짜 형식의 문자열을 Date 객체로 변환한다. */
  public static Date getStringToDate(String pattern, String sDate) {
    // Returns null when sDate does not match pattern.
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    Date d = null;
    try {
      d = dateFormat.parse(sDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return d;
  }

  // get calendar date string
  public static String getCalendarToString(String pattern, int year, int month, int day) {

    // Calendar.set counts months from zero (0 is January), and it keeps the current time of day.
    Calendar cal = Calendar.getInstance();
    cal.set(year, month, day);

    return getCalendarToString(pattern, cal);
  }

  public static void sendEmail(final Activity activity) {

    Intent sendIntent = new Intent(Intent.ACTION_SEND);

    sendIntent.setType("message/rfc822");
    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@fanclub.example"});

    // If no installed app can handle the chooser, the exception is caught and nothing happens.
    try {
      activity.startActivity(Intent.createChooser(sendIntent, "Send mail"));
    } catch (ActivityNotFoundException ex) {

    }
  }


  public static void removeAllActivity(Activity topActivity) {

    Vector<Activity> list = getAttachedActivity();

    // A null or empty list is a no-op.
    if (list == null || list.size() == 0) {
      return;
    }

    Vector<Activity> tempList = new Vector<Activity>();

    for (int i = 0; i < list.size(); i++) {

      Activity activity = list.get(i);

      // Every attached activity except topActivity is collected first and finished in a second
      // pass, so the finish calls run over a separate list.
      if (!activity.equals(topActivity)) {
        log("removeAllActivity activity:" + activity.getLocalClassName());
        tempList.add(activity);
      }
    }

    for (int i = 0; i < tempList.size(); i++) {
      Activity activity = tempList.get(i);
      activity.finish();
    }
  }

  /**
   * 현재 foreground 상태인 프로세스들의 패키지 목록을 반환한다.
   */

  public static String[] getActivePackages() {
    final ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

    // A set is used so that packages shared by several foreground processes appear once; the array
    // order is therefore unspecified.
    Set<String> activePackages = new HashSet<String>();
    for (final ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        activePackages.addAll(Arrays.asList(processInfo.pkgList));
        log("getActivePackages name:" + processInfo.processName);
      }
    }

    String[] activeStr = new String[activePackages.size()];
    activeStr = activePackages.toArray(activeStr);

    return activeStr;
  }

  /**********************************************************************************************
   *
   * App의 Foreground 상태를 구별하기 위한 내용을 정의한다.
   *
   **/

  public static boolean checkInstalledPackage(String packagename) {
    // getPackageInfo throws NameNotFoundException for an uninstalled package, and that is turned
    // into false.
    try {
      getContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }

    return true;
  }

  public static boolean checkIfAppHasPermission(String permission) {
    return getContext().checkCallingOrSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static String getForegroundAppPackageName() {

    String app_name = null;
    try {
      // On Lollipop and later, the result is the first foreground package whose name contains this
      // app's package name as a substring. It stays null if no such package is found.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

        // 롤리팝 OS 이상부터는 활성화된 패키지들을 검출하여 그중 foreground층의 프로세스를 찾아낸다.

        String activepakage[] = Tool_App.getActivePackages();

        for (int i = 0; i < activepakage.length; i++) {

          if (activepakage[i].contains(getContext().getPackageName())) {
            // 현재 활성화된 액티비티 패키지명에 해당 앱패키지가 포함되어 있다면
            app_name = activepakage[i];
            break;
          }

        }

      } else {

        // 롤리팝 OS 이하에서는
        // android.permission.GET_TASKS
        // 속성값을
        // manifest.xml에
        // 명시 후
        // 호출 가능하다.

        if (checkIfAppHasPermission(android.Manifest.permission.GET_TASKS)) {                        // 퍼미션 획득

          ActivityManager am = (ActivityManager) getContext().getSystemService(Activity.ACTIVITY_SERVICE);
          List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

          if (!runningTaskInfos.isEmpty()) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;                        // foreground층에 있는 액티비티 구성요소를 불러옴
            app_name = topActivity.getPackageName();                                                // 해당 액티비티 패키지명을 확인
          }
        }
      }
    } catch (Throwable ex) {
      // Any failure, such as a missing permission, is logged and leaves the result null.
      SMMLog.ex(ex);
    }

    return app_name;
  }

  public static boolean isForeground() {
    boolean ret = false;

    try {

      // Both the detected package and this app's package must be non-null. They are compared
      // ignoring case, and any exception yields false.
      String forePackage = getForegroundAppPackageName();

      if (forePackage != null && getContext().getPackageName() != null) {
        ret = forePackage.equalsIgnoreCase(getContext().getPackageName());
      }
    } catch (Throwable ex) {
      SMMLog.ex(ex);
    }

    return ret;
  }

  public static void checkNetwork() {
    // Only shows a fixed toast; no connectivity is queried here.
    Tool_App.toast("인터넷 연결 안됨");
  }

  public static boolean checkEmailFormat(String email) {

    String pattern = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
        "\\@" +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
        "(" +
        "\\." +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
        ")+";

    return Pattern.matches(pattern, email);
  }

  public static boolean checkFanbookPasswordFormat(String p) {
    // Requires 8 to 32 characters from the allowed set, with at least one digit and one letter, so
    // "abcdefg1" passes and "abcdefgh" fails.
    return Pattern.compile("^(?=.*[0-9])(?=.*[A-Za-z])[A-Za-z0-9\\@\\#\\$\\%\\&\\*\\(\\)\\_\\+\\]\\[\\'\\\\\"\\;\\:\\?\\.\\,\\!^\\-\\=\\|\\`\\~\\/]{8,32}$").matcher(p).matches();
  }

  public static void setBackgroundGray(View... btn) {

    for (int i = 0; i < btn.length; i++) {
      // Every given view gets a drawable built by createButtonDrawable from a transparent drawable
      // and a translucent dark one.
      setBackground(btn[i], createButtonDrawable(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.parseColor("#33141414"))));
    }

  }

  public static Drawable getDrawble(Context c, int id) {
    // The theme-aware getDrawable overload exists only from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return c.getResources().getDrawable(id, c.getTheme());
    } else {
      return c.getResources().getDrawable(id);
    }
  }

  public static void setBackground(View v, Drawable bg) {

    // View.setBackground is only available from Jelly Bean on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      v.setBackgroundDrawable(bg);
    } else {
      v.setBackground(bg);
    }
  }

  public static void replaceView(View oldV, View newV) {

    // oldV must have a ViewGroup parent. newV takes oldV's position and layout params; removing
    // newV from this parent first makes the add possible when newV was already one of its
    // children.
    ViewGroup parent = (ViewGroup) oldV.getParent();
    int index = parent.indexOfChild(oldV);
    parent.removeView(oldV);
    parent.removeView(newV);

    parent.addView(newV, index, oldV.getLayoutParams());
  }

  @SuppressLint("NewApi")
  public static int getSoftButtonsBarHeight(Activity activity) {

    // The nav bar height is the real screen height minus the usable height. For example, real 1920
    // and usable 1794 give 126. The result is 0 below JELLY_BEAN_MR1 or when the two heights are
    // equal.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int usableHeight = metrics.heightPixels;

      activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
      int realHeight = metrics.heightPixels;
      if (realHeight > usableHeight) {
        return realHeight - usableHeight;
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  public final static String md5(final String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      // The bytes come from the platform default charset.
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Each byte is masked to 0 to 255 and padded to two hex digits, so 0x0A becomes "0a" and
        // the result always has 32 lowercase characters. An empty string is returned only if MD5
        // is unavailable.
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2) {
          h = "0" + h;
        }
        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  public static int getDP(int px) {
    // Scales proportionally to display width. On a 1080-wide display, px 100 gives 1080 * 100 /
    // 1242 = 86.9, which is truncated to 86.
    return (int) (getDisplayWidth() * ((float) px / BASE_WIDTH));
  }

  public static void openYoutubeApp(String channelID, boolean fullscreen) {

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + channelID));
    if (fullscreen) intent.putExtra("force_fullscreen", true);
    // The app context is not an Activity, so starting an activity from it requires
    // FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Tool_App.getContext().startActivity(intent);
  }

  public static void openWebBrowser(String url) {

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Tool_App.getContext().startActivity(intent);
  }

  public static Bitmap getBitmapFromView(View view) {

    view.setDrawingCacheEnabled(true);
    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
    // The cached bitmap is copied before the cache is disabled, so the returned bitmap stays
    // usable after the cache is released.
    Bitmap bitmap_orig = Bitmap.createBitmap(view.getDrawingCache());
    view.setDrawingCacheEnabled(false);

    return bitmap_orig;
  }

  public static Spanned fromHtml(String html) {
    // FROM_HTML_MODE_LEGACY keeps the behaviour of the single-argument form, which is deprecated
    // from N on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(html);
    }
  }

  public static void setDefaultFont(Context context,
      String staticTypefaceFieldName, String fontAssetName) {

    final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
    replaceFont(staticTypefaceFieldName, regular);
  }

  protected static void replaceFont(String staticTypefaceFieldName,
      final Typeface newTypeface) {

    try {
      // Reflection replaces a static Typeface field by name. An unknown name or a denied access is
      // printed and leaves the field unchanged.
      Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
      staticField.setAccessible(true);
      staticField.set(null, newTypeface);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  public static String getLanguageISO() {

    mLanguageISO = getLocale().getLanguage();

    // A missing language code, or one shorter than two characters, is reported as an empty string.
    if (mLanguageISO == null || mLanguageISO.length() < 2) {
      mLanguageISO = "";
    }
    return mLanguageISO;
  }

  public static void clearSessionCookies() {
    // Session cookies are removed at once through the API for the running version, and again on a
    // background thread below.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().removeSessionCookie();
    } else {
      CookieManager.getInstance().removeSessionCookies(value -> {
      });
    }


    Runnable removeSessionCookies = new Runnable() {
      @Override
      public void run() {
        try {
          CookieManager.getInstance().removeSessionCookie();
          // The background pass waits 500 ms after removal before syncing, and then flushes on
          // Lollipop and later so the change is written out. Any error, including a
          // CookieSyncManager that was never created, is only logged.
          Thread.sleep(500);
          CookieSyncManager.getInstance().sync();

          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
          }
        } catch (Throwable e) {
          JMLog.ex(e);
        }
      }
    };
    new Thread(removeSessionCookies).start();
  }

}
