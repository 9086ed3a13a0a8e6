/*
 * One exception's report fields; toLog joins them into labelled lines, time first and stack trace
 * last, and an unset field prints as null.
 */
package com.cyrelix.lib.core;

import com.cyrelix.lib.core.structure.util.JMDate;

/**
 * One exception's report, as the exception managers fill it in.
 */
public class JMException
{
	public String mAppInfo;
	public String mClientPlatform;
	public String mStackTrace;
	public String mExceptionMessage;
	public JMDate mExceptionTime = new JMDate();

	public String toLog()
	{
		return "Time: " + mExceptionTime.toStringForDateTime() + "\nAppInfo: " + mAppInfo + "\nClientPlatform: " + mClientPlatform
				+ "\nMessage: " + mExceptionMessage + "\nStackTrace: " + mStackTrace;
	}
}
