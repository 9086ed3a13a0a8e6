package com.cyrelix.lib.core;

import java.util.Date;

/**
 * The running project, as JMProject hands it to the library (language, text format, date parse).
 */
public interface IJMProject
{
	public JMLanguage getLanguage();
	public String format(String format, Object... args);
	public Date parseFromDateTimeFormat(String dateTime) throws Exception;
}
