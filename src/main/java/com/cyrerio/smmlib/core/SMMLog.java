/*
 * Static logger for the app: init stores a tag, a debug flag and an output wrapper, and each
 * message then goes to that wrapper, or to System.out or System.err when no wrapper is set and
 * debugging is on, and otherwise nowhere.
 */
package com.cyrerio.smmlib.core;

import com.cyrelix.lib.core.IJMLogWrapper;
import com.cyrelix.lib.core.JMLog;

/**
 * The app's log, as JMLog is the library's: each level goes to the wrapper given to init, and
 * without one to standard out/err while debugging.
 */
public class SMMLog {
    private static IJMLogWrapper sLogWrapper;
    private static String sLogTag;
    private static boolean sIsDebugging;

    public static void init(String tag, boolean isDebugging, IJMLogWrapper logWrapper) {
        sLogTag = tag;
        sIsDebugging = isDebugging;
        sLogWrapper = logWrapper;
    }

    public static String getLogTag() {
        return sLogTag;
    }

    public static boolean isDebugging() {
        return sIsDebugging;
    }

    public static void d(String message) {
        // Null messages are dropped before any output is chosen.
        if (message == null) {
            return;
        }
        // A set wrapper gets the message whatever the debug flag; the flag matters only without
        // one.
        if (sLogWrapper != null) {
            sLogWrapper.d(message);
        } else if (sIsDebugging) {
            System.out.println(message);
        }
    }

    public static void e(String message) {
        if (message == null) {
            return;
        }
        if (sLogWrapper != null) {
            sLogWrapper.e(message);
        } else if (sIsDebugging) {
            System.err.println(message);
        }
    }

    public static void e(Throwable t) {
        e(JMLog.getStackTrace(t));
    }

    /**
     * Passes the throwable itself, with an empty message, leaving the trace's format to the
     * wrapper.
     */
    public static void ex(Throwable t) {
        if (sLogWrapper != null) {
            sLogWrapper.ex(t, "");
        } else if (sIsDebugging) {
            System.err.println(JMLog.getStackTrace(t));
        }
    }
}
