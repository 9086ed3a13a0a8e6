/*
 * Reads the binary layout JMStreamWriter produces from any InputStream through a DataInputStream:
 * big-endian primitives, byte arrays and UTF-8 strings behind a 4-byte length, and objects that
 * read their own fields. There is no seeking, so values must be read in exactly the order they
 * were written. deserialize rebuilds one object from a byte array using the same path.
 */
package com.cyrelix.lib.java.io;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据流读取器
 *
 */
public final class JMStreamReader implements IJMStreamReader {

    /**
     * Set to null by close, after which any read throws NullPointerException.
     */
    DataInputStream mDIS;

    public JMStreamReader(InputStream inputStream) {
        super();
        mDIS = new DataInputStream(inputStream);
    }

    @Override
    public void close() {
        try {
            if (mDIS != null) {
                mDIS.close();
                mDIS = null;
            }
        } catch (IOException e) {
            JMLog.ex(e);
        }
    }

    @Override
    public int read(byte[] cBytes) throws IOException {
        return mDIS.read(cBytes);
    }

    @Override
    public int read(byte[] cBytes, int cOffset, int cLength) throws IOException {
        return mDIS.read(cBytes, cOffset, cLength);
    }

    @Override
    public byte[] readBytes(int cLen) throws IOException {
        if (cLen < 0) throw new IOException("Negative length: " + cLen);
        byte[] buff = new byte[cLen];
        readFully(buff);
        return buff;
    }

    @Override
    public byte[] readBytesWithLen() throws IOException {
        // The length prefix is a 4-byte int, and a negative value is rejected by readBytes.
        return readBytes(readInt());
    }

    @Override
    public void readFully(byte[] cBytes) throws IOException {
        mDIS.readFully(cBytes);
    }

    @Override
    public void readFully(byte[] cBytes, int cOffset, int cLength) throws IOException {
        mDIS.readFully(cBytes, cOffset, cLength);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return mDIS.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return mDIS.readByte();
    }

    public char readChar() throws IOException {
        return mDIS.readChar();
    }

    @Override
    public short readShort() throws IOException {
        return mDIS.readShort();
    }

    @Override
    public int readInt() throws IOException {
        return mDIS.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return mDIS.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return mDIS.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return mDIS.readDouble();
    }

    @Override
    public String readUTF() throws IOException {
        int len = mDIS.readInt();
        // -1 is the null marker that writeUTF emits, while any other negative length counts as
        // corrupt data.
        if (len == -1) {
            return null;
        } else if (len < -1) {
            throw new IOException("UTF Length is minus, " + len);
        } else if (len > 2097152) {
            throw new IOException("UTF Length is too long, " + len);
        }
        byte[] buff = new byte[len];
        // For example, the bytes 00 00 00 02 C3 A9 decode to "é".
        if (buff.length > 0) {
            mDIS.readFully(buff);
            return new String(buff, "UTF-8");
        } else {
            return "";
        }
    }

    @Override
    public void skipBytes(int cLen) throws IOException {
        mDIS.skipBytes(cLen);
    }

    @Override
    public <T extends IJMStreamReadWrite> T readObject(Class<T> cClass) throws IOException {
        T theObj;
        try {
            // Needs an accessible no-argument constructor; the new object then pulls its fields
            // from this reader in the order it wrote them.
            theObj = cClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new IOException(e.toString());
        } catch (InstantiationException e) {
            throw new IOException(e.toString());
        }
        theObj.read(this);
        return theObj;
    }

    /**
     * 从一个字节数组中读出对象
     */
    public static <T extends IJMStreamReadWrite> T deserialize(byte[] cBytes, Class<T> cClass) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(cBytes);
        JMStreamReader reader = new JMStreamReader(bais);
        // Only one object is read, and any trailing bytes in cBytes are ignored.
        T obj = reader.readObject(cClass);
        reader.close();
        return obj;
    }
}
