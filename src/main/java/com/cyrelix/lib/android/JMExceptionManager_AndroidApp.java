/*
 * Installs a default uncaught-exception handler that logs the crash, optionally reports it through
 * JMLog.uex, and then hands it on to the handler that was in place before. The sDefaultUEH check
 * guards installation. init also builds app and platform description strings from the package info
 * and Build fields.
 */
package com.cyrelix.lib.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.cyrelix.lib.core.JMExceptionManager;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

final class JMExceptionManager_AndroidApp extends JMExceptionManager {

	static Thread.UncaughtExceptionHandler sDefaultUEH;
	static JMVector<Object> sUEHMaps;
	
	static String sAppInfo;
	static String sClientPlatform;

	static void init(Context context, boolean isUsingBuildUEHMaps) {
		if (sDefaultUEH == null) {
			sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

			if (isUsingBuildUEHMaps) {
				sUEHMaps = new JMVector<Object>();
			}

			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				sAppInfo = "PackageName: " + pi.packageName + " AppVersion: " + pi.versionName + " AppVersionCode: " + pi.versionCode;
				sClientPlatform = "Android OSVersion: " + Build.VERSION.RELEASE + " Model: " + Build.MODEL + " ExternalSD:" + JMProject_AndroidApp.isUsableSDCard(); 

				Thread.setDefaultUncaughtExceptionHandler(
					new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread t, Throwable e) {
							JMLog.e("!!! UncaughtExcetion - " + e.getMessage());

							// A null sUEHMaps, from init with false, means always report; when it
							// is created it starts empty, so reporting is skipped until entries
							// are added.
							if (sUEHMaps == null || sUEHMaps.size() > 0) {
								JMLog.uex(e, t.getName());
							}

							// Chaining to the saved handler keeps the platform's usual crash
							// handling after logging.
							sDefaultUEH.uncaughtException(
									Thread.currentThread(), e);
						}
					}
				);
			} catch (Throwable e) {
				// If package lookup fails, the previous handler stays installed and both info
				// strings stay unset.
				JMLog.ex(e);
			}
		}
	}

}
