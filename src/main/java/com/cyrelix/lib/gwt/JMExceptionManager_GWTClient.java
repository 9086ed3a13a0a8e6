/*
 * Installs a GWT uncaught-exception handler that routes errors to JMLog.e and JMLog.uex, and
 * formats a throwable plus message as a JMException log string labelled as the GWT client.
 */
package com.cyrelix.lib.gwt;

import com.google.gwt.core.client.GWT;
import com.cyrelix.lib.core.JMException;
import com.cyrelix.lib.core.JMExceptionManager;
import com.cyrelix.lib.core.JMLog;

/**
 * GWT쪽 예외사항을 내보내는 매니저
 */
final class JMExceptionManager_GWTClient extends JMExceptionManager {
	private static GWT.UncaughtExceptionHandler sDefaultUEH = null;
	/**
	 * 초기화 작업
	 */
	static void init() {
		// The previous handler is kept only as a guard, so once it is non-null later init calls do
		// nothing.
		if (sDefaultUEH == null) {
			sDefaultUEH = GWT.getUncaughtExceptionHandler();
			GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
				@Override
				public void onUncaughtException(Throwable pE) {
					JMLog.e("!!! UncaughtExcetion - " + pE.getMessage());
					JMLog.uex(pE);
				}
			});
		}
	}
	
	/**
	 * 예외사항을 로그 문자열로 만든다.
	 */
	public static String toLog(Throwable pEx, String pMessage) {
		JMException exception = new JMException();
		exception.mAppInfo = "GWT Client";
		exception.mClientPlatform = "GWT Client";
		exception.mStackTrace = JMLog.getStackTrace(pEx);
		exception.mExceptionTime.updateToCurrentTime();
		exception.mExceptionMessage = pMessage + "\n" + pEx.toString();
		return exception.toLog();
	}
	
	
}
