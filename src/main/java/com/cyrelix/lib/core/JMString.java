/*
 * Holds one piece of user-facing text in several languages and picks one when it is read. The
 * nested groups define shared message constants, each filled by an instance initializer that calls
 * str once per language. get looks up the project's current language through getFromLang, which
 * falls back through Chinese variants, then English, then the first entry added. The overloads
 * that take args pass the chosen text to the project's format method, and toString returns the
 * same text as get.
 */
package com.cyrelix.lib.core;

import com.cyrelix.lib.core.structure.util.JMTable;

public class JMString {

	/**
	 * NoMoreCategoryExists has no Chinese entry, so a Chinese lookup falls back to English unless
	 * a Chinese_Simplified entry is present.
	 */
	public static class Error {
		public static JMString IllegalAccess = new JMString() {{
			str(JMLanguage.English, "Error. Illegal Access.");
			str(JMLanguage.Korean, "잘못된 접근입니다.");
			str(JMLanguage.Chinese,"非正常操作。");
		}};
		public static JMString UnknownErrorOccurred = new JMString() {{
			str(JMLanguage.English, "Error. Unknown error occurred.");
			str(JMLanguage.Korean, "알 수 없는 에러가 발생했습니다.");
			str(JMLanguage.Chinese,"出现无法解释的错误。");
		}};
		public static JMString CantConnectToServer = new JMString() {{
			str(JMLanguage.English, "Can't connect to server.\nPlease check your network status.");
			str(JMLanguage.Korean, "서버에 접속할 수가 없습니다.\nWIFI나 3G의 상태를 확인해 주시기 바랍니다.");
			str(JMLanguage.Chinese,"无法连接服务器。\n请确认WIFI及 3G网络状态。");
		}};

		public static JMString NoMoreCategoryExists = new JMString() {{
			str(JMLanguage.English, "No more category exists.");
			str(JMLanguage.Korean, "최하위 분류입니다.");
		}};
	}

	/**
	 * Suffixes and phrases for relative time. English has separate singular and plural forms while
	 * both Korean forms are the same text. No group has Chinese, so Chinese readers get the
	 * English text.
	 */
	public static class ZZ_JMDate_FormatBefore {
		public static JMString JustAgo = new JMString() {{
			str(JMLanguage.English, "Just now");
			str(JMLanguage.Korean, "방금");
		}};
		public static JMString SecondAgo = new JMString() {{
			str(JMLanguage.English, " sec ago");
			str(JMLanguage.Korean, "초 전");
		}};
		public static JMString SecondsAgo = new JMString() {{
			str(JMLanguage.English, " secs ago");
			str(JMLanguage.Korean, "초 전");
		}};
		public static JMString MinuteAgo = new JMString() {{
			str(JMLanguage.English, " min ago");
			str(JMLanguage.Korean, "분 전");
		}};
		public static JMString MinutesAgo = new JMString() {{
			str(JMLanguage.English, " mins ago");
			str(JMLanguage.Korean, "분 전");
		}};
		public static JMString HourAgo = new JMString() {{
			str(JMLanguage.English, " hr ago");
			str(JMLanguage.Korean, "시간 전");
		}};
		public static JMString HoursAgo = new JMString() {{
			str(JMLanguage.English, " hrs ago");
			str(JMLanguage.Korean, "시간 전");
		}};
		public static JMString DayAgo = new JMString() {{
			str(JMLanguage.English, " day ago");
			str(JMLanguage.Korean, "일 전");
		}};
		public static JMString DaysAgo = new JMString() {{
			str(JMLanguage.English, " days ago");
			str(JMLanguage.Korean, "일 전");
		}};
		public static JMString MonthAgo = new JMString() {{
			str(JMLanguage.English, " month ago");
			str(JMLanguage.Korean, "달 전");
		}};
		public static JMString MonthsAgo = new JMString() {{
			str(JMLanguage.English, " months ago");
			str(JMLanguage.Korean, "달 전");
		}};
		public static JMString YearAgo = new JMString() {{
			str(JMLanguage.English, " year ago");
			str(JMLanguage.Korean, "년 전");
		}};
		public static JMString YearsAgo = new JMString() {{
			str(JMLanguage.English, " years ago");
			str(JMLanguage.Korean, "년 전");
		}};
	}

	// INSTANCE START ====================================================================

	private JMTable<JMLanguage, String> mStrs = new JMTable<JMLanguage, String>();

	/**
	 * Insertion order matters because the first text added is the last-resort fallback in
	 * getFromLang.
	 */
	public void str(JMLanguage lang, String str) {
		mStrs.add(lang, str);
	}

	public String get() {
		return getFromLang(JMProject.getProject().getLanguage());
	}

	/**
	 * A bare get() call binds to the no-argument overload, because Java prefers a non-varargs
	 * method, so formatting happens only when arguments are passed.
	 */
	public String get(Object... args) {
		return JMProject.getProject().format(get(), args);
	}

	public JMLanguage[] getSupportedLanguages() {
		return mStrs.getKeyVector().toArray(new JMLanguage[mStrs.getKeyVector().size()]);
	}

	/**
	 * Example: SecondAgo read in Chinese finds no Chinese index. It is not Chinese_Simplified, and
	 * no Chinese_Simplified entry exists, so English " sec ago" is returned. Chinese and
	 * Chinese_Simplified stand in for each other before English is tried.
	 */
	public String getFromLang(JMLanguage lang) {
		int index = mStrs.getIndexWithKey(lang);

		if (index < 0) {
			if (lang == JMLanguage.Chinese_Simplified && mStrs.contains(JMLanguage.Chinese))
				return mStrs.getValueWithKey(JMLanguage.Chinese);

			if (lang == JMLanguage.Chinese && mStrs.contains(JMLanguage.Chinese_Simplified))
				return mStrs.getValueWithKey(JMLanguage.Chinese_Simplified);

			if (mStrs.contains(JMLanguage.English))
				return mStrs.getValueWithKey(JMLanguage.English);
			// This is reached only when the requested language, its Chinese pair and English are
			// all absent, and it returns the entry from the first str call.
			return mStrs.getValue(0);
		}
		return mStrs.getValue(index);
	}

	public String getFromLang(JMLanguage lang, Object... args) {
		return JMProject.getProject().format(getFromLang(lang), args);
	}

	/**
	 * Concatenating the object into a string therefore yields text in the project's current
	 * language.
	 */
	@Override
	public String toString() {
		return get();
	}

	// INSTANCE END ======================================================================
}
