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

	public JMDB_bigint(String json) {
		setFromDB(json);
	}

	/**
	 * Returns -1 for NULL, which is the same as a stored -1. Check isNull to tell them apart.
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

	@Override
	public void setFromDB(String json) {
		if (json == null) {
			setNull();
		} else {
			if (json.length() <= 0)
				set(0);
			else
				set(Long.parseLong(json));
		}
	}

	@Override
	public void read(IJMStreamReader IJMStreamReader) throws IOException {
		super.read(IJMStreamReader);
		if (mIsNull)
			return;
		mValue = IJMStreamReader.readLong();
	}

	@Override
	public void write(IJMStreamWriter IJMStreamWriter) throws IOException {
		super.write(IJMStreamWriter);
		if (mIsNull)
			return;
		IJMStreamWriter.writeLong(mValue);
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
