/*
 * Date-only column built on the datetime column. A YYYY-MM-DD string is parsed by fixed character
 * positions, and the time of day is zeroed.
 */
package com.cyrelix.lib.core.structure.database;

public class JMDB_date extends JMDB_datetime {
	public JMDB_date() {
		super();
	}

	public JMDB_date(long l) {
		super(l);
	}

	public JMDB_date(String String_DateYYYY_MM_DD) {
		set(String_DateYYYY_MM_DD);
	}

	/**
	 * The characters at index 4 and 7 are skipped without being checked. A string shorter than 10
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public void set(String String_DateYYYY_MM_DD) {
		// This must come first, because get() returns null while the column is null, and the
		// setters below would then fail.
		mIsNull = false;
		get().setYear(Integer.parseInt(String_DateYYYY_MM_DD.substring(0, 4)));
		get().setMonth(Integer.parseInt(String_DateYYYY_MM_DD.substring(5, 7)));
		get().setDayOfMonth(Integer.parseInt(String_DateYYYY_MM_DD.substring(8, 10)));

		get().setHour(0);
		get().setMinute(0);
		get().setSecond(0);
	}
}
