/*
 * Wraps a mutable java.util.Date with 1-based year and month accessors, pattern formatting that
 * does not use SimpleDateFormat, relative "ago" text, interval checks and ordering. The setters
 * change the wrapped Date through its deprecated local-time methods and mark the object as set.
 * equals uses that mark, so two objects that were never set compare equal. Parsing goes through
 * the current project's date format and is skipped when no project is available.
 */
package com.cyrelix.lib.core.structure.util;

import com.cyrelix.lib.core.IJMProject;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.JMProject;
import com.cyrelix.lib.core.JMString;
import com.cyrelix.lib.core.structure.JMStructure;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class JMDate extends JMStructure implements Comparable<JMDate> {

	public static final String TOKEN_DAY_OF_WEEK = "E";
	public static final String TOKEN_YEAR = "y";
	public static final String TOKEN_DAY_OF_MONTH = "d";
	public static final String TOKEN_MONTH = "M";
	public static final String TOKEN_HOUR_12 = "h";
	public static final String TOKEN_MINUTE = "m";
	public static final String TOKEN_HOUR_24 = "H";
	public static final String TOKEN_SECOND = "s";
	public static final String TOKEN_MILLISECOND = "S";
	public static final String TOKEN_AM_PM = "a"; // AM/PM indicator.

	public static final long TIME_Second = 1000;
	public static final long TIME_Minute = TIME_Second * 60;
	public static final long TIME_Hour = TIME_Minute * 60;
	public static final long TIME_Day = TIME_Hour * 24;

	// AM/PM value.
	public static final String AM = "AM";
	public static final String PM = "PM";

	/**
	 * The month arrays are indexed by Date.getMonth, 0 to 11, and the weekday arrays by
	 * Date.getDay, where 0 is Sunday.
	 */
	public static final String[] MONTH_LONG = { "January", "February", "March", "April",
			"May", "June", "July", "August", "September", "October", "November",
			"December" };
	public static final String[] MONTH_SHORT = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec" };

	public static final String[] WEEKDAY_LONG = { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };
	public static final String[] WEEKDAY_SHORT = { "Sun", "Mon", "Tue", "Wed", "Thu",
			"Fri", "Sat" };

	/**
	 * format treats a character as a token only if it appears in this list; every other character
	 * is copied as literal text.
	 */
	public static final List<String> SUPPORTED_DF_TOKENS = Arrays.asList(
			TOKEN_DAY_OF_WEEK, TOKEN_DAY_OF_MONTH, TOKEN_MONTH, TOKEN_YEAR,
			TOKEN_HOUR_12, TOKEN_HOUR_24, TOKEN_MINUTE, TOKEN_SECOND,
			TOKEN_MILLISECOND, TOKEN_AM_PM);

	public static final long NullTime = 0L;

	/**
	 * This starts at the construction time. It is still used for formatting and getters even while
	 * mIsSetTime is false.
	 */
	private Date mDate = new Date();
	/**
	 * This stays false until a setter, parse or updateToCurrentTime runs. equals relies on it.
	 */
	private boolean mIsSetTime = false;

	public JMDate() {
	}

	public JMDate(final long timeInMillis) {
		setTime(timeInMillis);
	}

	public JMDate(final String date) {
		parse(date);
	}

	@Override
	public String toString() {
		return getDate().toString();
	}

	public static String getCurrentDateTimeString() {
		return new JMDate().toStringForDateTime();
	}

	public static String toDateTimeString(final long time) {
		return new JMDate(time).toStringForDateTime();
	}

	public String toStringForDateTime() {
		return format("yyyy-MM-dd HH:mm:ss");
	}

	public String toStringForDate() {
		return format("yyyy-MM-dd");
	}

	public String toStringForTime() {
		return format("HH:mm:ss");
	}

	public void setTime(final long timeInMillis) {
		mIsSetTime = true;
		mDate.setTime(timeInMillis);
	}

	public void setYear(final int year) {
		mIsSetTime = true;
		// Date stores the year minus 1900, so setYear(2024) stores 124, and getYear adds 1900
		// back.
		mDate.setYear(year - 1900);
	}

	public int getYear() {
		return mDate.getYear() + 1900;
	}

	public void setMonth(final int month) {
		mIsSetTime = true;
		// This API uses months 1 to 12, while Date uses 0 to 11, so June is passed as 6 and stored
		// as 5.
		mDate.setMonth(month - 1);
	}

	public int getMonth() {
		return mDate.getMonth() + 1;
	}

	public void setDayOfMonth(final int dayOfMonth) {
		mIsSetTime = true;
		mDate.setDate(dayOfMonth);
	}

	public int getDayOfMonth() {
		return mDate.getDate();
	}

	/**
	 * 주(week)의 요일을 반환한다.
	 * <ul>
	 * <li>0이면 일요일</li>
	 * <li>1이면 월요일</li>
	 * <li>2이면 화요일</li>
	 * <li>3이면 수요일</li>
	 * <li>4이면 목요일</li>
	 * <li>5이면 금요일</li>
	 * <li>6이면 토요일</li>
	 * </ul>
	 * 
	 * @return 요일에 대응되는 int
	 */
	public int getDayOfWeek() {
		return mDate.getDay();
	}

	public void setHour(final int hour) {
		mIsSetTime = true;
		mDate.setHours(hour);
	}

	public int getHour() {
		return mDate.getHours();
	}

	public void setMinute(final int minute) {
		mIsSetTime = true;
		mDate.setMinutes(minute);
	}

	public int getMinute() {
		return mDate.getMinutes();
	}

	public void setSecond(final int second) {
		mIsSetTime = true;
		mDate.setSeconds(second);
	}

	public int getSecond() {
		return mDate.getSeconds();
	}

	public void setMilliSecond(final int millisecond) {
		mIsSetTime = true;
		// This replaces only the sub-second part. For example, a time ending in 450 ms set to 20
		// first drops the 450 and then adds 20.
		mDate.setTime(getTime() - getMilliSecond() + millisecond);
	}

	public int getMilliSecond() {
		// The milliseconds are taken as the epoch time modulo 1000.
		return (int) (mDate.getTime() % TIME_Second);
	}

	public void updateToCurrentTime() {
		mIsSetTime = true;
		mDate.setTime(new Date().getTime());
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	public static boolean isNotInInterval(final long nowTime, final long checkTime, final long interval) {
		// The result is true when checkTime is at least one interval old or lies in the future.
		// For example, with now=10000 and interval=3000, checkTime 7000 and 11000 give true, and
		// 8000 gives false.
		return (nowTime - interval >= checkTime) || (checkTime > nowTime);
	}

	public static boolean isNotInInterval(final long checkTime, final long interval) {
		return isNotInInterval(getCurrentTime(), checkTime, interval);
	}

	public static long getTodayTime() {
		// Local midnight.
		Date now = new Date();
		// Clearing the fields in local time gives today's local midnight.
		now.setHours(0);
		now.setMinutes(0);
		now.setSeconds(0);
		// Integer division by 1000 drops the leftover milliseconds. For example, 1234567 becomes
		// 1234000.
		return now.getTime() / TIME_Second * TIME_Second;
	}

	public long getTime() {
		return mDate.getTime();
	}

	public Date getDate() {
		// Returns the internal Date itself. Changes made through it bypass mIsSetTime.
		return mDate;
	}

	// ///////////////////////////////////////////////////////////////////////
	// SimpleDateFormat을 사용하지 않고 formatting.
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * String으로 된 포맷 패턴을 통해서 날짜 문자열로 만들어서
	 * 반환한다.
	 * 해당 메서드는 java.text.SimpleDateFormat을 사용하지 않고 포맷팅을 한다.
	 * <br>
	 * supported tokens<br>
	 * --------------------<br>
	 * DAY_OF_WEEK("E"),<br>
	 * DAY_OF_MONTH("d"),<br>
	 * MONTH("M"),<br>
	 * YEAR("y"),<br>
	 * HOUR_12("h"),<br>
	 * HOUR_24("H"),<br>
	 * MINUTE("m"),<br>
	 * SECOND("s"),<br>
	 * MILLISECOND("S"),<br>
	 * AM_PM("a");<br>
	 * 
	 * @param inFormat 포맷 패턴
	 * @return 포맷팅된 문자열. 패턴이 null이거나 비어 있으면 빈 문자열
	 */
	public String format(final String inFormat) {

		String formatType = null;
		String result = "";
		String value = "";

		if (inFormat == null || inFormat.length() <= 0)
			return result;

		// Scans the pattern one character at a time. It groups runs of the same token letter, or
		// runs of literal characters, into one chunk, and emits each chunk when the type changes.
		// For example, "yyyy-MM-dd" splits into "yyyy", "-", "MM", "-", "dd".
		final Date inDate = mDate;

		for (int i = 0; i < inFormat.length(); i++) {
			String tmp = inFormat.substring(i, i + 1);
			String tmpType = "";

			if (SUPPORTED_DF_TOKENS.contains(tmp)) {
				tmpType = tmp;
			}

			// formatType is null before the first character, so index 0 is only collected, never
			// flushed.
			if (!tmpType.equals(formatType) && i != 0) {

				// All literal characters share the type "", so a chunk of that type is copied as
				// it is, and any other chunk is formatted.
				if ("".equals(formatType)) {
					result += value;
				} else {
					result += handleToken(value, inDate);
				}

				value = tmp;
			} else {
				value += tmp;
			}

			formatType = tmpType;
		}

		// The last chunk is still pending when the loop ends, so it is flushed here in the same
		// way.
		if ("".equals(formatType)) {
			result += value;
		} else {
			result += handleToken(value, inDate);
		}

		return result;
	}

	/**
	 * 문자열을 프로젝트의 날짜 형식으로 해석해서 시간을 설정한다.<br>
	 * 프로젝트가 없으면 아무것도 하지 않는다.
	 * 
	 * @param str
	 *            변경할 문자열
	 */
	public void parse(final String str) {
		IJMProject prj = JMProject.getProject();
		
		// Without a project there is no date format, so the time and mIsSetTime stay unchanged.
		if(prj == null)
			return;
		
		try {
			// Parse errors of any kind are logged and swallowed, which leaves the previous time in
			// place.
			setTime(prj.parseFromDateTimeFormat(str).getTime());
		} catch (Throwable e) {
			JMLog.uex(e);
		}
	}

	/**
	 * token 문자열을 해석해서 date의 정보에서 추출해서 포맷팅 후 반환한다.
	 */
	private String handleToken(final String token, final Date date) {
		String result;
		// Only the first character picks the field. The chunk length then selects the width or the
		// text form.
		final String firstChar = token.substring(0, 1);

		if (TOKEN_DAY_OF_WEEK.equals(firstChar)) {
			// WEEK_DAY
			if (token.length() > 3) {
				// More than three E letters give the long weekday name, such as "Monday"; three or
				// fewer give the short one, such as "Mon".
				result = WEEKDAY_LONG[date.getDay()];
			} else {
				result = WEEKDAY_SHORT[date.getDay()];
			}
		}

		else if (TOKEN_DAY_OF_MONTH.equals(firstChar)) {
			// DAY_OF_MONTH
			if (token.length() == 1) {
				result = Integer.toString(date.getDate());
			} else {
				result = twoCharDateField(date.getDate());
			}

		}

		else if (TOKEN_MONTH.equals(firstChar)) {
			// MONTH
			switch (token.length()) {
			case 1:
				// One M gives the plain number, two give a zero-padded number, three give the
				// short name, and four or more give the full name. For example, June gives 6, 06,
				// Jun, June.
				result = Integer.toString(date.getMonth() + 1);
				break;
			case 2:
				result = twoCharDateField(date.getMonth() + 1);
				break;
			case 3:
				result = MONTH_SHORT[date.getMonth()];
				break;
			default:
				result = MONTH_LONG[date.getMonth()];
				break;
			}
		}

		else if (TOKEN_YEAR.equals(firstChar)) {
			// YEAR
			if (token.length() > 2) {
				// More than two y letters give the full year, such as 2024. One or two y letters
				// give the last two digits of the year.
				result = Integer.toString(date.getYear() + 1900);
			} else {
				result = twoCharDateField(date.getYear()); // 00 - 99
			}
		}

		else if (TOKEN_HOUR_12.equals(firstChar)) {
			// HOUR_12

			int h = date.getHours();
			// This maps 0-23 to 1-12. Midnight becomes 12 and 15 becomes 3; noon stays 12.
			if (h == 0) {
				h = 12;
			} else if (h > 12) {
				h = h - 12;
			}

			if (token.length() > 1) {
				result = twoCharDateField(h);
			} else {
				result = Integer.toString(h);
			}

		}

		else if (TOKEN_HOUR_24.equals(firstChar)) {
			// HOUR_24
			if (token.length() > 1) {
				result = twoCharDateField(date.getHours());
			} else {
				result = Integer.toString(date.getHours());
			}

		}

		else if (TOKEN_MINUTE.equals(firstChar)) {
			// MINUTE
			if (token.length() > 1) {
				result = twoCharDateField(date.getMinutes());
			} else {
				result = Integer.toString(date.getMinutes());
			}

		}

		else if (TOKEN_SECOND.equals(firstChar)) {
			// SECOND
			if (token.length() > 1) {
				result = twoCharDateField(date.getSeconds());
			} else {
				result = Integer.toString(date.getSeconds());
			}

		}

		else if (TOKEN_MILLISECOND.equals(firstChar)) {
			// MILLISECOND
			if (token.length() > 1) {
				// Two or more S letters pad to four digits, so 7 ms becomes "0007".
				result = fourCharDateField((int) (date.getTime() % TIME_Second));
			} else {
				result = Integer.toString((int) (date.getTime() % TIME_Second));
			}

		}

		else if (TOKEN_AM_PM.equals(firstChar)) {
			// AM/PM
			if (date.getHours() > 11) {
				result = PM;
			} else {
				result = AM;
			}
		} else {
			// EXCEPTION
			result = token;
		}

		return result;
	}

	private String twoCharDateField(final int value) {
		// Adding 1900 and keeping the last two characters zero-pads small values. For example, 5
		// gives "1905", which becomes "05", and a raw Date year of 124 gives "2024", which becomes
		// "24".
		String str = Integer.toString(value + 1900);
		return str.substring(str.length() - 2);
	}

	private String fourCharDateField(final int value) {
		// This is the same trick with four digits: 7 gives "190007", which becomes "0007".
		String str = Integer.toString(value + 190000);
		return str.substring(str.length() - 4);
	}

	/**
	 * 현재 시간과의 간격을 계산해서 "~전" 형태의 문자열로 반환한다.
	 */
	public String formatBefore() {

		// Whole seconds since this time. A future time makes the value negative and gives the
		// "just ago" text.
		long rv_afterSC = (JMDate.getCurrentTime() - this.getTime()) / TIME_Second;

		String rv_gap = "";

		if (rv_afterSC < 0 )
			rv_gap = JMString.ZZ_JMDate_FormatBefore.JustAgo.get();
		else if (rv_afterSC < 2)
			rv_gap = String.valueOf(rv_afterSC)
					+ JMString.ZZ_JMDate_FormatBefore.SecondAgo.get();
			
		else if (rv_afterSC < 60)
			rv_gap = String.valueOf(rv_afterSC)
					+ JMString.ZZ_JMDate_FormatBefore.SecondsAgo.get();
		else {
			
			// Each step divides into the next unit once the count reaches that unit's limit. For
			// example, 7500 s becomes 125 min, and then 2 h, which is shown with the plural hours
			// text.
			rv_afterSC /= 60L;
			if (rv_afterSC < 2)
				rv_gap = String.valueOf(rv_afterSC)
						+ JMString.ZZ_JMDate_FormatBefore.MinuteAgo.get();
			else if (rv_afterSC < 60) {
				rv_gap = String.valueOf(rv_afterSC)
						+ JMString.ZZ_JMDate_FormatBefore.MinutesAgo.get();
			} else {
				
				rv_afterSC /= 60L;
				if (rv_afterSC < 2)
					rv_gap = String.valueOf(rv_afterSC)
							+ JMString.ZZ_JMDate_FormatBefore.HourAgo.get();
				else if (rv_afterSC < 24) {
					rv_gap = String.valueOf(rv_afterSC)
							+ JMString.ZZ_JMDate_FormatBefore.HoursAgo.get();
				} else {
					
					rv_afterSC /= 24L;
					if (rv_afterSC < 2)
						rv_gap = String.valueOf(rv_afterSC)
								+ JMString.ZZ_JMDate_FormatBefore.DayAgo.get();
					else if (rv_afterSC < 30) {
						rv_gap = String.valueOf(rv_afterSC)
								+ JMString.ZZ_JMDate_FormatBefore.DaysAgo.get();
					} else {
						
						// Months are counted as 30 days, and years below as 12 such months, or 360
						// days.
						rv_afterSC /= 30L;
						if (rv_afterSC < 2)
							rv_gap = String.valueOf(rv_afterSC)
									+ JMString.ZZ_JMDate_FormatBefore.MonthAgo.get();
						else if (rv_afterSC < 12) {
							rv_gap = String.valueOf(rv_afterSC)
									+ JMString.ZZ_JMDate_FormatBefore.MonthsAgo.get();
						} else {
							
							rv_afterSC /= 12L;
							if (rv_afterSC < 2)
								rv_gap = String.valueOf(rv_afterSC)
										+ JMString.ZZ_JMDate_FormatBefore.YearAgo.get();
							else {
								rv_gap = String.valueOf(rv_afterSC)
										+ JMString.ZZ_JMDate_FormatBefore.YearsAgo.get();
							}
						}
					}
				}
			}
		}

		return rv_gap;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof JMDate))
		{
			return super.equals(obj);
		}
		else
		{
			JMDate checkTime = (JMDate) obj;
			// Two objects that were never set count as equal even if their construction times
			// differ.
			if(this.mIsSetTime == false && checkTime.mIsSetTime == false)
				return true;
			
			// Otherwise the objects are equal only when their millisecond times match.
			if(this.getTime() == checkTime.getTime())
				return true;
		}
		
		return false;
	}

	@Override
	public String getSerializedString() {
		return toString();
	}

	@Override
	public int compareTo(JMDate another) {
		// Orders by the wrapped time only, so it does not consider mIsSetTime, unlike equals.
		if(getTime() < another.getTime())
			return -1;
		else if(getTime() > another.getTime())
			return 1;
		
		return 0;
	}

	@Override
	public String toJSON() throws IOException {
		return super.toJSON();
	}
}
