/*
 * Sets up the application process in onCreate: the shared Tool_App helper, the Fresco image
 * pipeline, cookie syncing before Lollipop, and OneSignal push notifications. It also serves the
 * ISMMProject callbacks. Locale comes from Tool_App, text formatting uses String.format, and
 * date-times are parsed from one fixed pattern.
 */
package com.cyrerio.exo_fanclub.androidapp.lib;

import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.webkit.CookieSyncManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.neovisionaries.i18n.LocaleCode;
import com.onesignal.OneSignal;
import com.cyrerio.smmlib.core.ISMMProject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Android_App extends MultiDexApplication implements ISMMProject {
  @Override
  public void onCreate() {
    super.onCreate();
    // Tool_App.init runs first in onCreate, so the Tool_App helpers below have their context when
    // they are called.
    Tool_App.init(this, this, "EXO-L_Android", false, "en", "ko", "ja", "zh");
    Tool_App.getHandler();
    Fresco.initialize(this);

    // Before Lollipop, WebView cookies are persisted through CookieSyncManager, which has to be
    // created and started explicitly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(getApplicationContext());
      CookieSyncManager.getInstance().startSync();
    }

    // instantiate the OneSignal notifications object
    OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init();
  }

  @Override
  public LocaleCode getLocaleCode() {
    return Tool_App.getLocaleCode();
  }
  @Override
  public String format(String format, Object... args) {
    // String.format uses the default locale, so the output of number patterns can differ between
    // devices.
    return String.format(format, args);
  }

  @Override
  public Date parseFromDateTimeFormat(String dateTime) throws Exception {

    // "yyyy-MM-dd HH:mm:ss" 인 경우만 허용한다.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Throws ParseException when the text does not fit the pattern. A new formatter is built on
    // every call because SimpleDateFormat is not thread-safe.
    Date date = sdf.parse(dateTime);
    return date;
  }
}
