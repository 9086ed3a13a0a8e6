/*
 * Holds one nullable int column value. The value can come from a database string, a Java int or a
 * binary stream. read and write must follow the same order: the base class part first, then the
 * int only when the column is not null.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_int extends JMDBTableColumn {
	
	public int mValue = 0;

	public JMDB_int() {
	}

	public JMDB_int(int value) {
		set(value);
	}

	public JMDB_int(String value) {
		setFromDB(value);
	}

	public int get() {
		// A null column reads as -1, which looks the same as a stored -1, so check mIsNull to tell
		// them apart.
		if (mIsNull)
			return -1;

		return mValue;
	}

	public void set(int value) {
		mIsNull = false;
		mValue = value;
	}

	@Override
	public void setFromDB(String value) {
		// A null string becomes SQL null and an empty string becomes 0; other text goes to
		// Integer.parseInt, which throws on input such as "3.5".
		if (value == null)
			setNull();
		else if (value.length() <= 0)
			set(0);
		else
			set(Integer.parseInt(value));
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);

		if (mIsNull)
			return;

		mValue = stream.readInt();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);

		if (mIsNull)
			return;

		stream.writeInt(mValue);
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
