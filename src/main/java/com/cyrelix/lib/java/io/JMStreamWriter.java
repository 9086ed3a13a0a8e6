/*
 * Writes big-endian primitives, byte arrays and UTF-8 strings behind a 4-byte length to an
 * OutputStream through a DataOutputStream, giving the layout JMStreamReader reads back. Objects
 * write themselves through writeObject. serialize and getObjectSize run that against an in-memory
 * buffer to get the bytes or their count.
 */
package com.cyrelix.lib.java.io;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 数据流写入器
 * 
 */
public final class JMStreamWriter implements IJMStreamWriter {

    DataOutputStream mDOS;
    /**
     * Kept so getInnerOutputStream can return the caller's stream and flush can reach it directly.
     */
    OutputStream mInnerOutputStream;

    public JMStreamWriter(OutputStream outputStream) {
        super();
        mInnerOutputStream = outputStream;
        mDOS = new DataOutputStream(mInnerOutputStream);
    }

    @Override
    public OutputStream getInnerOutputStream() {
        return mInnerOutputStream;
    }

    @Override
    public void flush() throws IOException {
        mDOS.flush();
        mInnerOutputStream.flush();
    }

    @Override
    public void close() {
        try {
            if (mDOS != null) {
                // Flushing before closing pushes out any buffered bytes; clearing mDOS makes a
                // repeated close do nothing, while writes after close throw NullPointerException.
                flush();
                mDOS.close();
                mDOS = null;
            }
        } catch (IOException e) {
            JMLog.ex(e);
        }
    }

    @Override
    public void write(byte[] cBytes) throws IOException {
        mDOS.write(cBytes);
    }

    @Override
    public void write(byte[] cBytes, int cOffset, int cLength) throws IOException {
        mDOS.write(cBytes, cOffset, cLength);
    }

    @Override
    public void writeBoolean(boolean cIn) throws IOException {
        mDOS.writeBoolean(cIn);
    }

    @Override
    public void writeChar(char cIn) throws IOException {
        mDOS.writeChar(cIn);
    }

    @Override
    public void writeByte(byte cIn) throws IOException {
        mDOS.writeByte(cIn);
    }

    @Override
    public void writeShort(short cIn) throws IOException {
        mDOS.writeShort(cIn);
    }

    @Override
    public void writeInt(int cIn) throws IOException {
        mDOS.writeInt(cIn);
    }

    @Override
    public void writeLong(long cIn) throws IOException {
        mDOS.writeLong(cIn);
    }

    @Override
    public void writeFloat(float cIn) throws IOException {
        mDOS.writeFloat(cIn);
    }

    @Override
    public void writeDouble(double cIn) throws IOException {
        mDOS.writeDouble(cIn);
    }

    @Override
    public void writeBytesWithLen(byte[] cBytes) throws IOException {
        mDOS.writeInt(cBytes.length);
        mDOS.write(cBytes);
    }

    @Override
    public void writeUTF(String cString) throws IOException {
        if (cString == null) {
            // -1 encodes null, which JMStreamReader.readUTF maps back to null.
            mDOS.writeInt(-1);
        } else {
            byte[] bytes = cString.getBytes("UTF-8");
            // The prefix is a byte count, not a char count: "é" writes 00 00 00 02 and then C3 A9.
            mDOS.writeInt(bytes.length);
            mDOS.write(bytes);
            // Each non-null string is pushed to the underlying stream right away.
            mDOS.flush();
        }
    }

    @Override
    public int getObjectSize(IJMStreamReadWrite cObj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JMStreamWriter writer = new JMStreamWriter(bos);
        writer.writeObject(cObj);
        writer.flush();
        // The size is read after flush so every byte has reached bos; an object that writes one
        // int and one boolean gives 4 + 1 = 5.
        int size = bos.size();
        writer.close();
        return size;
    }

    @Override
    public void writeObject(IJMStreamReadWrite cObj) throws IOException {
        cObj.write(this);
    }

    /**
     * 将对象写到一个字节数组里面
     */
    public static byte[] serialize(IJMStreamReadWrite cObj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JMStreamWriter writer = new JMStreamWriter(bos);
        writer.writeObject(cObj);
        writer.flush();
        // The bytes are copied out after flush and before close.
        byte[] bytes = bos.toByteArray();
        writer.close();
        return bytes;
    }

}
