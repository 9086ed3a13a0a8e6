/*
 * Nullable float column. get returns -1 for null, and database strings are parsed with empty
 * mapped to 0.0f. The stream holds the null flag followed by the float only when the column is
 * set. toString prints mValue regardless of the null flag.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_float extends JMDBTableColumn {
	public float mValue = 0;

	public JMDB_float() {
	}

	public JMDB_float(float f) {
		set(f);
	}

	public JMDB_float(String String_value) {
		setFromDB(String_value);
	}

	public float get() {
		return (mIsNull) ? -1 : mValue;
	}

	public void set(float f) {
		mIsNull = false;
		mValue = f;
	}

	/**
	 * Text is narrowed to float precision, so "1e40" parses to Infinity and "0.1" is stored as the
	 * nearest float.
	 */
	@Override
	public void setFromDB(String String_value) {
		if (String_value == null) {
			setNull();
		} else {
			if (String_value.length() <= 0) {
				set(0.0f);
			} else {
				set(Float.parseFloat(String_value));
			}
		}
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);
		if (mIsNull)
			return;
		mValue = stream.readFloat();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);
		if (mIsNull)
			return;
		stream.writeFloat(mValue);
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
