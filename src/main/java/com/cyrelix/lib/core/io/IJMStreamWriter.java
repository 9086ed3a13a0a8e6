/*
 * Writing side of the library's binary streams: primitives, chars, UTF strings, raw or
 * length-carrying byte arrays and whole IJMStreamReadWrite objects, with flush and close.
 */
package com.cyrelix.lib.core.io;

import java.io.IOException;
import java.io.OutputStream;

public interface IJMStreamWriter
{
	/**
	 * Gives the underlying OutputStream, for bytes written without the typed methods.
	 */
	public OutputStream getInnerOutputStream();
	public void flush() throws IOException;
	public void close();
	public void write(byte[] bytes) throws IOException;
	public void write(byte[] bytes, int offset, int length) throws IOException;
	public void writeBoolean(boolean value) throws IOException;
	public void writeChar(char value) throws IOException;
	public void writeByte(byte value) throws IOException;
	public void writeShort(short value) throws IOException;
	public void writeInt(int value) throws IOException;
	public void writeLong(long value) throws IOException;
	public void writeFloat(float value) throws IOException;
	public void writeDouble(double value) throws IOException;
	public void writeBytesWithLen(byte[] bytes) throws IOException;
	public void writeUTF(String string) throws IOException;
	/**
	 * Reports the object's size as an int, or IOException if measuring fails.
	 */
	public int getObjectSize(IJMStreamReadWrite object) throws IOException;
	public void writeObject(IJMStreamReadWrite object) throws IOException;
}
