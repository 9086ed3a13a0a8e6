/*
 * Holds one nullable short column value, set from a database string, a short or a stream, and
 * streamed as two bytes after the base class part when not null.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_smallint extends JMDBTableColumn {

	public short mValue = 0;


	public JMDB_smallint() {
	}

	public JMDB_smallint(String value) {
		setFromDB(value);
	}

	public JMDB_smallint(short value) {
		set(value);
	}

	public short get() {
		// A null column reads as -1, which looks the same as a stored -1, so check mIsNull to tell
		// them apart.
		if (mIsNull)
			return -1;

		return mValue;
	}

	public void set(short value) {
		mIsNull = false;
		mValue = value;
	}

	@Override
	public void setFromDB(String value) {
		// Null gives SQL null and empty gives 0; other text goes to Short.parseShort, which throws
		// on values outside -32768..32767, such as "40000".
		if (value == null)
			setNull();
		else if (value.length() <= 0)
			set((short) 0);
		else
			set(Short.parseShort(value));
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);

		if (mIsNull)
			return;

		mValue = stream.readShort();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);

		if (mIsNull)
			return;

		stream.writeShort(mValue);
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
