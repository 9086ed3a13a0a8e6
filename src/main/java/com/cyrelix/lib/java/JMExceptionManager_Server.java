/*
 * Installs a process-wide uncaught-exception handler that logs through JMLog and then forwards to
 * the handler that was the default before. It also turns a throwable into JMException log text.
 * toLog reads sAppInfo, which only init sets, so before init the app info in the log is null.
 */
package com.cyrelix.lib.java;

import com.cyrelix.lib.core.JMException;
import com.cyrelix.lib.core.JMExceptionManager;
import com.cyrelix.lib.core.JMLog;

final class JMExceptionManager_Server extends JMExceptionManager {
	/** 기본 {@link Thread.UncaughtExceptionHandler} */
	private static Thread.UncaughtExceptionHandler sDefaultUEH;

	private static String sAppInfo;

	/** 예외 처리기 초기화 */
	static void init() {
		if (sDefaultUEH == null) {
			// The previous default handler is captured before it is replaced, so the new handler
			// can forward to it.
			sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

			try {
				sAppInfo = "LogTag: " + JMLog.getLogTag();
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable throwable) {
						JMLog.e("!!! UncaughtExcetion - " + throwable.getMessage());
						JMLog.uex(throwable);

						// After logging, the exception is passed on to the handler that was the
						// default before init, if there was one.
						if (sDefaultUEH != null) sDefaultUEH.uncaughtException(thread, throwable);
					}
				});
			} catch (Throwable e) {
				JMLog.ex(e);
			}
		}
	}

	public static String toLog(Throwable aThrowable, String aMessage) {
		JMException exceptionData = new JMException();
		exceptionData.mAppInfo = sAppInfo;
		exceptionData.mClientPlatform = "Server";

		exceptionData.mStackTrace = JMLog.getStackTrace(aThrowable);
		exceptionData.mExceptionTime.updateToCurrentTime();
		// For example, the message "Load failed" with an IOException gives "Load failed" on one
		// line, followed by the exception's toString on the next.
		exceptionData.mExceptionMessage = aMessage + "\n" + aThrowable.toString();

		return exceptionData.toLog();
	}
}
