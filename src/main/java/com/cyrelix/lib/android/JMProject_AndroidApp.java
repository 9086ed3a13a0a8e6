package com.cyrelix.lib.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.core.JMException;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.JMProject;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrelix.lib.java.structure.JMStructureWrapper_Java;

/**
 * Android application setup, the twin of the server's JMProject_Server.init_NoJMM, and the
 * application-wide helpers that the library's Android classes use.
 */
public class JMProject_AndroidApp extends JMProject
{
	private static Handler sHandler;
	private static final JMVector<MLActivity> sAttachedActivities = new JMVector<MLActivity>();

	/**
	 * Sets the project, JMLog through logcat, the structure serialiser and the crash handler.
	 * A project that isAllowed refuses is left uninitialised.
	 */
	public static void init_NoJMM(IJMProject_AndroidApp project, String logTag, boolean isJMLogOn, boolean isUsingBuildUEHMaps)
	{
		if (isAllowed(project.getClass().getName()) == false)
			return;

		JMProject.setProject(project);
		JMLog.init(logTag, isJMLogOn, new JMLogWrapper_AndroidApp());
		JMStructure.init(new JMStructureWrapper_Java());
		JMExceptionManager_AndroidApp.init(project.getAppContext(), isUsingBuildUEHMaps);
	}

	public static IJMProject_AndroidApp getApplication() { return (IJMProject_AndroidApp) getProject(); }

	public static Context getContext() { return getApplication().getAppContext(); }

	/** The main thread's handler, from whichever thread asks. */
	public static synchronized Handler getHandler()
	{
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}

	public static void postDelayed(Runnable runnable, long delayMillis) { getHandler().postDelayed(runnable, delayMillis); }

	/** Shows a short toast on the main thread; callers may be on any thread. */
	public static void toast(final String text)
	{
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void attach(MLActivity activity) { sAttachedActivities.add(activity); }

	public static void detach(MLActivity activity) { sAttachedActivities.removeElement(activity); }

	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isUsableSDCard() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

	/** The exception's report text, with the app and device that JMExceptionManager_AndroidApp noted. */
	public static String toLog(Throwable throwable, String message)
	{
		JMException exception = new JMException();
		exception.mAppInfo = JMExceptionManager_AndroidApp.sAppInfo;
		exception.mClientPlatform = JMExceptionManager_AndroidApp.sClientPlatform;
		exception.mStackTrace = JMLog.getStackTrace(throwable);
		exception.mExceptionTime.updateToCurrentTime();
		exception.mExceptionMessage = message + "\n" + throwable.toString();
		return exception.toLog();
	}
}
