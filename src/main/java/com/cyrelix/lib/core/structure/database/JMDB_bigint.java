/*
 * Nullable long column. get returns -1 for null, and the stream holds the null flag followed by
 * the long only when it is set. toString and getSerializedString print mValue without checking the
 * null flag.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_bigint extends JMDBTableColumn {
	public long mValue = 0;

	public JMDB_bigint() {
	}

	public JMDB_bigint(long l) {
		set(l);
	}

	public JMDB_bigint(String value) {
		setFromDB(value);
	}

	/**
	 * The null sentinel -1 cannot be told apart from a stored -1, so check isNull for that.
	 */
	public long get() {
		return (mIsNull) ? -1 : mValue;
	}

	public void set(long l) {
		mIsNull = false;
		mValue = l;
	}

	public void set(IJMDB_bigint bigInt) {
		set(bigInt.getJMDB_bigint());
	}

	/**
	 * null becomes null and "" becomes 0. Anything else goes through Long.parseLong, so "12.5"
	 * throws NumberFormatException.
	 */
	@Override
	public void setFromDB(String value) {
		if (value == null) {
			setNull();
		} else {
			if (value.length() <= 0)
				set(0);
			else
				set(Long.parseLong(value));
		}
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);
		if (mIsNull)
			return;
		mValue = stream.readLong();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);
		if (mIsNull)
			return;
		stream.writeLong(mValue);
	}

	/**
	 * setNull leaves mValue unchanged, so a nulled column still prints its last value, or 0 if it
	 * was never set.
	 */
	@Override
	public String toString() {
		return String.valueOf(mValue);
	}

	@Override
	public String getSerializedString() {
		return toString();
	}
}
