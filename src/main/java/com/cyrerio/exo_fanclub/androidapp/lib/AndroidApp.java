/*
 * Application subclass that starts the shared framework at app launch and answers its project
 * hooks. onCreate initialises the framework without messaging support, turns debug logging on, and
 * enables cookies. It then clears the session cookies so each launch starts without the previous
 * session. The hook methods take the language from preferences and name Activity_Default and CMain
 * as the default screens. They also report no login UI or logged-in state, and sendJMM always
 * returns false.
 */
package com.cyrerio.exo_fanclub.androidapp.lib;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cyrelix.lib.android.IJMProject_AndroidApp;
import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrerio.exo_fanclub.androidapp.CMain;
import com.cyrerio.exo_fanclub.androidapp.manager.Manager_Pref;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidApp extends Android_App implements IJMProject_AndroidApp
{
	static void log(String pLog) { JMLog.d("AndroidApp] " + pLog); }

	@Override
	public void onCreate()
	{
		super.onCreate();

		JMProject_AndroidApp.init_NoJMM(this, "SM-EXO-L_AndroidApp", false, false);

		Manager_Pref.CZZ_Debugging.get();
		JMLog.setDebugging(true);

		// CookieSyncManager must exist before CookieManager is used on older Android releases, so
		// it is created first.
		CookieSyncManager.createInstance(this);
		{
			CookieManager.getInstance().setAcceptCookie(true);
			Tool_App.clearSessionCookies();
		}
	}

	@Override
	public Context getAppContext() { return this; }

	@Override
	public JMLanguage getLanguage() { return Manager_Pref.CLanguage.get(); }

	@Override
	public View getLoginLayout(MLContent pContent) { return null; }

	@Override
	public boolean isLogined() { return false; }

	@Override
	public String format(String pStr, Object... args) { return String.format(pStr, args); }

	/**
	 * Expects "yyyy-MM-dd HH:mm:ss" in the default locale; a string in any other shape throws a
	 * ParseException.
	 */
	@Override
	public Date parseFromDateTimeFormat(String pDateTimeFormat) throws Exception { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pDateTimeFormat); }

	@Override
	public Class<? extends MLActivity> getDefaultActivityClass() { return Activity_Default.class; }

	@Override
	public Class<? extends MLContent> getDefaultMLContentClass() { return CMain.class; }

	@Override
	public boolean sendJMM(JMM pMessage, String pTitle, String pContentFormat, int pMessageType, int pArg1, int pArg2) { return false; }
}
