package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_decimal extends JMDBTableColumn {
	public double mValue = 0;

	public JMDB_decimal() {
	}

	public JMDB_decimal(double d) {
		set(d);
	}

	/**
	 * Returns -1 for NULL, which is the same as a stored -1. Check isNull to tell them apart.
	 */
	public double get() {
		return (mIsNull) ? -1 : mValue;
	}

	public void set(double d) {
		mIsNull = false;
		mValue = d;
	}

	@Override
	public void setFromDB(String json) {
		if (json == null)
			setNull();
		else
			set(Double.parseDouble(json));
	}

	@Override
	public void read(IJMStreamReader IJMStreamReader) throws IOException {
		super.read(IJMStreamReader);
		if (mIsNull)
			return;
		mValue = IJMStreamReader.readDouble();
	}

	@Override
	public void write(IJMStreamWriter IJMStreamWriter) throws IOException {
		super.write(IJMStreamWriter);
		if (mIsNull)
			return;
		IJMStreamWriter.writeDouble(mValue);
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
