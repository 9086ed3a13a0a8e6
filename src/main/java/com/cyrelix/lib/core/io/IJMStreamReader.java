/*
 * Reading side of the library's binary streams: primitives, UTF strings, byte arrays by count or
 * with a stored length, and whole IJMStreamReadWrite objects; reads signal stream failure with
 * IOException.
 */
package com.cyrelix.lib.core.io;

import java.io.IOException;

public interface IJMStreamReader
{
	public void close();
	public int read(byte[] bytes) throws IOException;
	public int read(byte[] bytes, int offset, int length) throws IOException;
	public byte[] readBytes(int length) throws IOException;
	public byte[] readBytesWithLen() throws IOException;
	public void readFully(byte[] bytes) throws IOException;
	public void readFully(byte[] bytes, int offset, int length) throws IOException;
	public boolean readBoolean() throws IOException;
	public byte readByte() throws IOException;
	public short readShort() throws IOException;
	public int readInt() throws IOException;
	public long readLong() throws IOException;
	public float readFloat() throws IOException;
	public double readDouble() throws IOException;
	public String readUTF() throws IOException;
	public void skipBytes(int length) throws IOException;
	/**
	 * Returns the object typed as the requested class, so the caller needs no cast.
	 */
	public <T extends IJMStreamReadWrite> T readObject(Class<T> objectClass) throws IOException;
}
