/*
 * Sends JMLog output to android.util.Log under JMLog's tag. Debug and error lines are written only
 * while JMLog.isDebugging() is true. ex and uex always pass the exception to JMLog.report, tagged
 * with a caught or uncaught delimiter and formatted by JMProject_AndroidApp.toLog.
 */
package com.cyrelix.lib.android;

import android.util.Log;

import com.cyrelix.lib.core.IJMLogWrapper;
import com.cyrelix.lib.core.JMLog;

final class JMLogWrapper_AndroidApp implements IJMLogWrapper {

	private static final int StackElementIndex = 4;

	//
	// *** JMLogWrapper_AndroidApp Wrapper methods
	//

	@Override
	public void d(String logText) {
		if (JMLog.isDebugging()) {
			// Reads the frame at the fixed depth StackElementIndex as the logging site; adding or
			// removing a call layer between that site and d shifts which frame gets named.
			String className = Thread.currentThread().getStackTrace()[StackElementIndex].getClassName();
			String callingClassName = className.substring(className.lastIndexOf(".") + 1);
			String callingMethodName = Thread.currentThread().getStackTrace()[StackElementIndex].getMethodName();
			int callingLineNumber = Thread.currentThread().getStackTrace()[StackElementIndex].getLineNumber();
			String callHint = String.format("%s.%s:%d", callingClassName, callingMethodName, callingLineNumber);

			Log.d(JMLog.getLogTag(), String.format("%-40s - %s", callHint, logText));
		}
	}
	
	@Override
	public void e(String logText) {
		if (JMLog.isDebugging()) {
			Log.e(JMLog.getLogTag(), logText);
		}
	}
	
	@Override
	public void ex(Throwable caughtException, String extraInfo) {
		if (JMLog.isDebugging()) {
			e(extraInfo);
			e(JMLog.getStackTrace(caughtException));
		}

		// This sits outside the debug check, so exceptions are reported even when debugging is
		// off.
		JMLog.report(JMLog.LogDelim_CaughtException, JMProject_AndroidApp.toLog(caughtException, extraInfo));
	}

	@Override
	public void uex(Throwable caughtException, String extraInfo) {
		if (JMLog.isDebugging()) {
			e(extraInfo);
			e(JMLog.getStackTrace(caughtException));
		}

		JMLog.report(JMLog.LogDelim_UncaughtException, JMProject_AndroidApp.toLog(caughtException, extraInfo));
	}

	@Override
	public String getCurrentThreadStackTrace() {
		StringBuilder str = new StringBuilder();
		// Each frame becomes one newline-terminated line.
		for (int i=0; i < Thread.currentThread().getStackTrace().length; i++) {
		    str.append(Thread.currentThread().getStackTrace()[i].toString() + "\n");
		}

        return str.toString();
	}

	@Override
	public void report(String logPrefix, String gaExtraInfo) {
    }

}
