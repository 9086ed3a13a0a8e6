/*
 * Nullable boolean column. get returns false for null, and the stream holds the null flag followed
 * by the boolean only when it is set. Database strings count as true when they contain the digit
 * one. toString prints mValue even when the column is null.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_bit extends JMDBTableColumn {
	public boolean mValue = false;

	public JMDB_bit() {
	}

	public JMDB_bit(String String_value) {
		setFromDB(String_value);
	}

	public JMDB_bit(boolean b) {
		set(b);
	}

	public boolean get() {
		return (mIsNull) ? false : mValue;
	}

	public void set(boolean b) {
		mIsNull = false;
		mValue = b;
	}

	@Override
	public void setFromDB(String String_value) {
		if (String_value == null) {
			setNull();
		} else {
			// Examples: "1" and "10" give true, while "0", "" and "true" give false.
			if (String_value.contains("1")) {
				set(true);
			} else {
				set(false);
			}
		}
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);
		if (mIsNull)
			return;
		mValue = stream.readBoolean();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);
		if (mIsNull)
			return;
		stream.writeBoolean(mValue);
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
