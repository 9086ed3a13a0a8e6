/*
 * Holds one nullable byte column value, set from a database string, a byte or a stream, and
 * streamed as a single byte after the base class part when not null.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_tinyint extends JMDBTableColumn {

	public byte mValue = 0;

	public JMDB_tinyint() {
	}

	public JMDB_tinyint(byte value) {
		set(value);
	}

	public JMDB_tinyint(String value) {
		setFromDB(value);
	}

	public byte get() {
		// A null column reads as -1, which looks the same as a stored -1, so check mIsNull to tell
		// them apart.
		if (mIsNull)
			return -1;

		return mValue;
	}

	public void set(byte value) {
		mIsNull = false;
		mValue = value;
	}

	@Override
	public void setFromDB(String value) {
		// Null gives SQL null and empty gives 0; other text goes to Byte.parseByte, which accepts
		// only -128..127, so "200" throws.
		if (value == null)
			setNull();
		else if (value.length() <= 0)
			set((byte) 0);
		else
			set(Byte.parseByte(value));
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);

		if (mIsNull)
			return;

		mValue = stream.readByte();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);

		if (mIsNull)
			return;

		stream.writeByte(mValue);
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
