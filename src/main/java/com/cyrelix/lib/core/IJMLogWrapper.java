/*
 * Contract behind JMLog's output: debug and error lines, exception traces, reports and the current
 * thread's stack text.
 */
package com.cyrelix.lib.core;

/**
 * The platform's log output behind JMLog.
 */
public interface IJMLogWrapper
{
	public void d(String message);
	public void e(String message);
	public void ex(Throwable t, String message);
	public void uex(Throwable t, String message);
	public void report(String reason, String message);
	public String getCurrentThreadStackTrace();
}
