/*
 * Holds a nullable byte-array column. The value is set from raw bytes or from a database string
 * encoded as UTF-8, and it is streamed as length-prefixed bytes after the base class part.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class JMDB_mediumblob extends JMDBTableColumn {

	public byte[] mValue = null;

	public JMDB_mediumblob() {
	}

	public JMDB_mediumblob(byte[] value) {
		set(value);
	}

	public byte[] get() {
		if (mIsNull)
			return null;

		// Returns the stored array itself rather than a copy, so changes by the caller alter this
		// column.
		return mValue;
	}

	public String getString() {
		if (mIsNull)
			return null;

		try {
			// Decodes the stored bytes as UTF-8, the same charset that setFromDB uses to encode
			// them, so text round-trips unchanged.
			return new String(mValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void set(byte[] value) {
		mIsNull = false;
		mValue = value;
	}

	@Override
	public void setFromDB(String value) {
		try {
			// The null flag is cleared before encoding, so an empty string gives a non-null
			// zero-length array.
			mIsNull = false;
			mValue = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);

		// A null column writes and reads no payload, so both sides must agree on mIsNull through
		// the base class part first.
		if (mIsNull)
			return;

		mValue = stream.readBytesWithLen();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);

		if (mIsNull)
			return;

		stream.writeBytesWithLen(mValue);
	}

	@Override
	public String toString() {
		// Reports only the array length, so getSerializedString does not carry the content.
		return "bytearray size: " + String.valueOf(mValue.length);
	}

	@Override
	public String getSerializedString() {
		return toString();
	}
}
