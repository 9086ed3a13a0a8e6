package com.cyrelix.lib.core.structure;

import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWrapper;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.IOException;

/**
 * Base for serializable structures. All stream and JSON work is passed to the static wrapper that
 * init sets.
 */
public abstract class JMStructure implements IJMStreamReadWrite {
	public static final transient String Prefix_Member = "m";

	protected static IJMStreamWrapper sStreamWrapper;

	/**
	 * Must run before structures are built or serialized. Until then read and write do nothing,
	 * getSerializedString returns null, isAssignableFrom returns false, and the JSON methods
	 * throw.
	 */
	public static void init(IJMStreamWrapper streamWrapper) {
		sStreamWrapper = streamWrapper;
	}

	public static boolean isAssignableFrom(Class<?> fromClass, Class<?> toClass) {
		if (sStreamWrapper != null)
			return sStreamWrapper.isAssignableFrom(fromClass, toClass);
		return false;
	}


	/**
	 * Runs before subclass field initializers, so onConstruct sees subclass fields still at their
	 * Java defaults.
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
		// Passes -1 as the write flags when none are given.
		return toJSON(-1);
	}

	@Override
	public String toJSON(int int_writeFlags) throws IOException {
		return toJSON(null, int_writeFlags);
	}

	public String toJSON(String[] excludingNames, int int_writeFlags) throws IOException {
		if (sStreamWrapper == null) throw new NullPointerException("StreamWrapper가 없습니다.");
		return sStreamWrapper.toJSON(this, excludingNames, int_writeFlags);
	}

	@Override
	public void fromJSON(String jsonString) throws IOException {
		fromJSON(jsonString, null);
	}

	public void fromJSON(String jsonString, String[] excludingNames) throws IOException {
		if (sStreamWrapper == null) throw new NullPointerException("StreamWrapper가 없습니다.");
		sStreamWrapper.fromJSON(this, jsonString, excludingNames);
	}
}
