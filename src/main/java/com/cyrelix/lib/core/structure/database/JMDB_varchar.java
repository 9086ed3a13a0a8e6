/*
 * Holds a nullable string column with an optional maximum length. A length of zero or less means
 * no limit, and a positive length cuts values when they are set and again when they are read out.
 * After the base class part, the value is streamed with readUTF and writeUTF.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_varchar extends JMDBTableColumn {

	public int mLength = -1;
	public String mValue = null;

	public JMDB_varchar() {
	}

	public JMDB_varchar(int length) {
		mLength = length;
	}

	public JMDB_varchar(int length, String value) {
		this(length);

		setFromDB(value);
	}

	public String get() {
		if (mIsNull)
			return null;

		if (mLength <= 0)
			return mValue;

		// Truncating here as well covers values that reached mValue without passing through set,
		// such as by read or by direct field access.
		return mValue.substring(0, Math.min(mValue.length(), mLength));
	}

	public void set(final String value) {
		// A null string marks the column null instead of storing null with mIsNull false.
		if (value == null) {
			setNull();
			return;
		}

		mIsNull = false;

		// For example, with length 5, "abcdefgh" is stored as "abcde".
		if (mLength <= 0)
			mValue = value;
		else
			mValue = value.substring(0, Math.min(value.length(), mLength));
	}

	@Override
	public void setFromDB(String value) {
		set(value);
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);

		if (mIsNull)
			return;

		mValue = stream.readUTF();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);

		if (mIsNull)
			return;

		stream.writeUTF(mValue);
	}

	@Override
	public String toString() {
		// Returns the raw field, which can be null or longer than mLength; use get for the limited
		// value.
		return mValue;
	}

	@Override
	public String getSerializedString() {
		return toString();
	}
}
