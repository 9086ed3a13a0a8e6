/*
 * Nullable enum column that stores its constant by name. Converting a name back to a constant
 * needs the enum class held in mClass. JMCountry and JMLanguage names go through their own
 * getValue lookup with ZZ as the default, and all other enums use Enum.valueOf. In the stream, the
 * null flag is followed by the constant's name when the column is set.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.JMCountry;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public class JMDB_enum<T extends Enum<T>> extends JMDBTableColumn {
	public T mValue = null;
	/**
	 * Transient, so it is never written. The no-argument constructor leaves it null, yet setFromDB
	 * depends on it.
	 */
	private transient Class<T> mClass = null;

	public JMDB_enum() {
	}

	public JMDB_enum(Class<T> clazz) {
		mClass = clazz;
	}

	public JMDB_enum(Class<T> clazz, String String_Name) {
		this(clazz);
		setFromDB(String_Name);
	}

	public JMDB_enum(Class<T> clazz, T value) {
		this(clazz);
		set(value);
	}

	public T get() {
		return (mIsNull) ? null : mValue;
	}

	public void set(T value) {
		if (value == null) {
			setNull();
		} else {
			mIsNull = false;
			mValue = value;
		}
	}

	/**
	 * The column is marked non-null before parsing. Any throwable, such as an unknown name for
	 * Enum.valueOf or a null name, marks it null again and is logged.
	 */
	@Override
	public void setFromDB(String String_Name) {
		mIsNull = false;
		try {
			if (mClass == JMCountry.class) {
				//noinspection unchecked
				mValue = (T) JMCountry.getValue(String_Name, JMCountry.ZZ);
			} else if (mClass == JMLanguage.class) {
				//noinspection unchecked
				mValue = (T) JMLanguage.getValue(String_Name, JMLanguage.ZZ);
			} else {
				mValue = Enum.valueOf(mClass, String_Name);
			}
		}
		catch (Throwable t) {
			setNull();
			JMLog.lib("setFromDB\nEnum:"+mClass.getName()+"\nValue:"+String_Name+"\nMessage:"+t.getMessage()+"\nStackTrace:"+JMLog.getStackTrace(t));
		}
	}

	public void set(String String_Name) {
		setFromDB(String_Name);
	}

	@Override
	public void read(IJMStreamReader stream) throws IOException {
		super.read(stream);
		if (mIsNull)
			return;
		// the enum type is known from mClass when no value has been held yet
		mValue = Enum.valueOf(mClass != null ? mClass : mValue.getDeclaringClass(), stream.readUTF());
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		super.write(stream);
		if (mIsNull)
			return;
		stream.writeUTF(mValue.name());
	}

	@Override
	public String toString() {
		// setNull and set(null) leave mValue in place, so a nulled column still prints its
		// previous name. The text "null" appears only when no value was ever held.
		if (mValue != null) {
			return mValue.name();
		}
		return "null";
	}

	@Override
	public String getSerializedString() {
		return toString();
	}
}
