/*
 * Nullable date-time column backed by one JMDate that this object owns. Every setter copies a time
 * value into that object instead of keeping the caller's object, so later changes to the argument
 * do not reach the column. The stream holds the null flag followed by the JMDate getTime long when
 * the column is set. The string constructor parses through the project's date-time format.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.JMProject;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;
import com.cyrelix.lib.core.structure.util.JMDate;

import java.io.IOException;
import java.util.Date;

public class JMDB_datetime extends JMDBTableColumn {
	public JMDate mValue = new JMDate();

	public JMDB_datetime() {
	}

	public JMDB_datetime(long long_dateTime) {
		set(long_dateTime);
	}

	/**
	 * Any parse failure is logged and the column is set to time 0, which is not null.
	 */
	public JMDB_datetime(String String_dateTime_yyyy_MM_dd_HH_mm_SS) {
		try {
			set(JMProject.getProject().parseFromDateTimeFormat(String_dateTime_yyyy_MM_dd_HH_mm_SS));
		}
		catch (Throwable t) {
			JMLog.uex(t);
			set(0);
		}
	}

	/**
	 * Returns the internal object, so mutating it changes the column, and JMDB_date relies on
	 * this.
	 */
	public JMDate get() {
		return (mIsNull) ? null : mValue;
	}

	public void set(long value) {
		mIsNull = false;
		mValue.setTime(value);
	}

	public void set(JMDate date) {
		if (date == null) {
			setNull();
		} else {
			mIsNull = false;
			mValue.setTime(date.getTime());
		}
	}

	public void set(Date date) {
		if (date == null) {
			setNull();
		} else {
			mIsNull = false;
			mValue.setTime(date.getTime());
		}
	}

	@Override
	public void setFromDB(String value) {
		throw new IllegalStateException("아직 미구현");
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);
		if (mIsNull)
			return;
		mValue.setTime(stream.readLong());
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);
		if (mIsNull)
			return;
		stream.writeLong(mValue.getTime());
	}

	/**
	 * mValue is formatted even when the column is null.
	 */
	@Override
	public String toString() {
		return mValue.toStringForDateTime();
	}

	@Override
	public String getSerializedString() {
		return toString();
	}
}
