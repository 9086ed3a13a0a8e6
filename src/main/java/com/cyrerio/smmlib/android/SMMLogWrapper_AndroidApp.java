/*
 * Writes SMMLog's levels to logcat under SMMLog's current tag: debug via Log.d, errors and
 * exceptions via Log.e with the stack trace appended; reports are dropped.
 */
package com.cyrerio.smmlib.android;

import android.util.Log;

import com.cyrelix.lib.core.IJMLogWrapper;
import com.cyrelix.lib.core.JMLog;
import com.cyrerio.smmlib.core.SMMLog;

/**
 * SMMLog's output on Android: logcat under the tag that SMM_Tool_App.init gave.
 */
public class SMMLogWrapper_AndroidApp implements IJMLogWrapper {
    @Override
    public void d(String message) {
        Log.d(SMMLog.getLogTag(), message);
    }

    @Override
    public void e(String message) {
        Log.e(SMMLog.getLogTag(), message);
    }

    @Override
    public void ex(Throwable t, String message) {
        Log.e(SMMLog.getLogTag(), message + "\n" + JMLog.getStackTrace(t));
    }

    @Override
    public void uex(Throwable t, String message) {
        // An uncaught exception is logged the same way as a caught one.
        ex(t, message);
    }

    @Override
    public void report(String reason, String message) {
    }

    @Override
    public String getCurrentThreadStackTrace() {
        // A new Throwable records the stack at this call, this method's frame included.
        return Log.getStackTraceString(new Throwable());
    }
}
