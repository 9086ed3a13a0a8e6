/*
 * Nullable double column for decimal values. get returns -1 for null, and the stream holds the
 * null flag followed by the double when the column is set. toString prints mValue regardless of
 * the null flag.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_decimal extends JMDBTableColumn {
	public double mValue = 0;

	public JMDB_decimal() {
	}

	public JMDB_decimal(double d) {
		set(d);
	}

	public double get() {
		return (mIsNull) ? -1 : mValue;
	}

	public void set(double d) {
		mIsNull = false;
		mValue = d;
	}

	/**
	 * Unlike JMDB_double, an empty string is not mapped to 0, and Double.parseDouble("") throws
	 * NumberFormatException.
	 */
	@Override
	public void setFromDB(String value) {
		if (value == null)
			setNull();
		else
			set(Double.parseDouble(value));
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);
		if (mIsNull)
			return;
		mValue = stream.readDouble();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);
		if (mIsNull)
			return;
		stream.writeDouble(mValue);
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}

	@Override
	public String getSerializedString() {
		return toString();
	}
}
