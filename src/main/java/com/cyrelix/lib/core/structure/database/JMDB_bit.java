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

	/**
	 * NULL reads as false, the same as a stored false. Check isNull to tell them apart.
	 */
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
			if (String_value.contains("1")) {
				set(true);
			} else {
				set(false);
			}
		}
	}

	@Override
	public void read(IJMStreamReader IJMStreamReader) throws IOException {
		super.read(IJMStreamReader);
		if (mIsNull)
			return;
		mValue = IJMStreamReader.readBoolean();
	}

	@Override
	public void write(IJMStreamWriter IJMStreamWriter) throws IOException {
		super.write(IJMStreamWriter);
		if (mIsNull)
			return;
		IJMStreamWriter.writeBoolean(mValue);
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
