/*
 * Console implementation of IJMLogWrapper for the server. d and e print single lines. ex and uex
 * print the message and stack trace through e, then pass the text built by
 * JMExceptionManager_Server.toLog to report, which does nothing here. With mWithBC set, each line
 * gets an ANSI color prefix, and error lines go to System.out instead of System.err.
 */
package com.cyrelix.lib.java;

import com.cyrelix.lib.core.IJMLogWrapper;
import com.cyrelix.lib.core.JMLog;

public class JMLogWrapper_Server implements IJMLogWrapper {
	public static final int SIZE_StackTrace = 10000;
	public static final int SIZE_ExceptionMessage = 1000;

	/**
	 * ANSI escape sequences, each setting a foreground color and a black background.
	 */
	public static final String BC_White_Black = "\u001b[37;40m";
	public static final String BC_Red_Black = "\u001b[31;40m";
	public static final String BC_Yellow_Black = "\u001b[33;40m";
	public static final String BC_Blue_Black = "\u001b[34;40m";

	private boolean mWithBC = false;

	/** @param inWithBC Console 로그 출력시 배경색 여부를 결정한다 */
	public JMLogWrapper_Server(boolean inWithBC) {
		mWithBC = inWithBC;
	}

	@Override
	public void d(String inString) {
		if (mWithBC) {
			System.out.println(BC_White_Black + inString);
		} else {
			System.out.println(inString);
		}
	}

	@Override
	public void e(String inString) {
		// In colored mode errors are printed to System.out as well; only plain mode uses
		// System.err.
		if (mWithBC) {
			System.out.println(BC_Red_Black + inString);
		} else {
			System.err.println(inString);
		}
	}

	@Override
	public void ex(Throwable inThrowable, String inMessage) {
		e(inMessage);
		e(JMLog.getStackTrace(inThrowable));

		report(JMLog.LogDelim_CaughtException, JMExceptionManager_Server.toLog(inThrowable, inMessage));
	}

	@Override
	public void uex(Throwable inThrowable, String inMessage) {
		// Uncaught exceptions reach the console only while debugging, but report is called either
		// way.
		if (JMLog.isDebugging()) {
			e(inMessage);
			e(JMLog.getStackTrace(inThrowable));
		}

		report(JMLog.LogDelim_UncaughtException, JMExceptionManager_Server.toLog(inThrowable, inMessage));
	}

	/** 자신을 실행한 스레드의 {@link StackTraceElement} 정보 */
	@Override
	public String getCurrentThreadStackTrace() {
		StringBuilder result = new StringBuilder();
		// Each frame becomes one line. The list also contains the frames of this method and of
		// getStackTrace itself.
		for (int i = 0; i < Thread.currentThread().getStackTrace().length; i++) {
			result.append(Thread.currentThread().getStackTrace()[i].toString() + "\n");
		}
		return result.toString();
	}

	/**
	 * 예외 정보를 보고하기 위한 함수. 서버에서는 구현하지 않는다
	 *
	 * @param inTag 예외 구분을 위한 태그
	 * @param inMessage 예외 메시지
	 */
	@Override
	public void report(String inTag, String inMessage) {
	}
}
