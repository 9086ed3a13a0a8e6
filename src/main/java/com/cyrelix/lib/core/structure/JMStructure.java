/*
 * Base class for structures whose binary stream, serialized string and JSON handling is delegated
 * to one static IJMStreamWrapper installed by init. Before init runs, write and read do nothing,
 * getSerializedString returns null, isAssignableFrom returns false, and the JSON methods throw
 * NullPointerException. The constructor informs the wrapper only if it is already installed, so
 * init must run before any instance is created.
 */
package com.cyrelix.lib.core.structure;

import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWrapper;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

public abstract class JMStructure implements IJMStreamReadWrite {
	public static final transient String Prefix_Member = "m";

	/**
	 * Shared by every instance of every subclass, and replaced on each init call.
	 */
	protected static IJMStreamWrapper sStreamWrapper;

	public static void init(IJMStreamWrapper streamWrapper) {
		sStreamWrapper = streamWrapper;
	}

	public static boolean isAssignableFrom(Class<?> fromClass, Class<?> toClass) {
		if (sStreamWrapper != null)
			return sStreamWrapper.isAssignableFrom(fromClass, toClass);
		return false;
	}


	/**
	 * An object built before init never gets onConstruct, even after a wrapper is installed later.
	 */
	public JMStructure() {
		if (sStreamWrapper != null)
			sStreamWrapper.onConstruct(this);
	}

	@Override
	public void write(IJMStreamWriter streamWriter) throws IOException {
		if (sStreamWrapper != null) sStreamWrapper.write(this, streamWriter);
	}

	@Override
	public void read(IJMStreamReader streamReader) throws IOException {
		if (sStreamWrapper != null) sStreamWrapper.read(this, streamReader);
	}

	@Override
	public String getSerializedString() throws IOException {
		return (sStreamWrapper == null) ? null : sStreamWrapper.getSerializedString(this);
	}

	@Override
	public String toJSON() throws IOException {
		// An indent of -1 gives compact, one-line JSON.
		return toJSON(-1);
	}

	@Override
	public String toJSON(int indentSize) throws IOException {
		return toJSON(null, indentSize);
	}

	/**
	 * A null prefix comes from the shorter overloads. JMDBTableRow passes {"C"} to limit the
	 * fields the wrapper handles.
	 */
	public String toJSON(String[] prefix, int indentSize) throws IOException {
		if (sStreamWrapper == null) throw new NullPointerException("StreamWrapper가 없습니다.");
		return sStreamWrapper.toJSON(this, prefix, indentSize);
	}

	@Override
	public void fromJSON(String jsonString) throws IOException {
		fromJSON(jsonString, null);
	}

	/**
	 * Same prefix rule as toJSON. The target object is filled in place rather than a new one being
	 * returned.
	 */
	public void fromJSON(String jsonString, String[] prefix) throws IOException {
		if (sStreamWrapper == null) throw new NullPointerException("StreamWrapper가 없습니다.");
		sStreamWrapper.fromJSON(this, jsonString, prefix);
	}
}
