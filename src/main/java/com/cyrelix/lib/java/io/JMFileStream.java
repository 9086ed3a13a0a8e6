/*
 * Gives a RandomAccessFile the project's stream reader and writer interfaces, so one handle reads
 * and writes primitives, length-prefixed byte arrays, UTF-8 strings and self-serializing objects
 * at a shared file pointer that seek moves. Every instance method except close, flush and
 * getInnerOutputStream first calls checkRAF, so a stream whose file failed to open or was closed
 * fails with IOException instead of a null dereference. Primitives use RandomAccessFile's
 * big-endian encoding, the same layout JMStreamReader and JMStreamWriter use. Static helpers read
 * a whole file, open sequential readers and writers, and delete directory trees.
 */
package com.cyrelix.lib.java.io;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * 文件流
 */
public final class JMFileStream implements IJMStreamWriter, IJMStreamReader {

    public final static String MODE_ReadWrite = "rw";
    public final static String MODE_Read = "r";

    /**
     * Null when opening failed or after close; checkRAF turns that state into an IOException.
     */
    RandomAccessFile mRAF = null;

    public JMFileStream(String filePath, String mode) {
        super();
        try {
            // Mode "r" opens read-only and needs the file to exist; "rw" creates it if absent.
            mRAF = new RandomAccessFile(filePath, mode);
        } catch (FileNotFoundException e) {
            // The failure is only logged and mRAF stays null, so construction succeeds and the
            // first later call throws "RAF is null".
            JMLog.ex(e);
        }
    }

    public JMFileStream(String filePath) {
        this(filePath, MODE_ReadWrite);
    }

    public JMFileStream(File filePath) {
        this(filePath, MODE_ReadWrite);
    }

    public JMFileStream(File filePath, String mode) {
        this(filePath.getAbsolutePath(), mode);
    }

    @Override
    public void close() {
        try {
            if (mRAF != null) {
                mRAF.close();
                // Clearing the field makes a second close do nothing and makes later calls fail in
                // checkRAF.
                mRAF = null;
            }
        } catch (IOException e) {
            JMLog.ex(e);
        }
    }

    private void checkRAF() throws IOException {
        if (mRAF == null) {
            throw new IOException("RAF is null");
        }
    }

    @Override
    public void write(byte[] cBytes) throws IOException {
        checkRAF();
        mRAF.write(cBytes);
    }

    @Override
    public void write(byte[] cBytes, int cOffset, int cLength) throws IOException {
        checkRAF();
        mRAF.write(cBytes, cOffset, cLength);
    }

    @Override
    public void writeBoolean(boolean cIn) throws IOException {
        checkRAF();
        mRAF.writeBoolean(cIn);
    }

    @Override
    public void writeChar(char cIn) throws IOException {
        checkRAF();
        mRAF.writeChar(cIn);
    }

    @Override
    public void writeByte(byte cIn) throws IOException {
        checkRAF();
        mRAF.writeByte(cIn);
    }

    @Override
    public void writeShort(short cIn) throws IOException {
        checkRAF();
        mRAF.writeShort(cIn);
    }

    @Override
    public void writeInt(int cIn) throws IOException {
        checkRAF();
        mRAF.writeInt(cIn);
    }

    @Override
    public void writeLong(long cIn) throws IOException {
        checkRAF();
        mRAF.writeLong(cIn);
    }

    @Override
    public void writeFloat(float cIn) throws IOException {
        checkRAF();
        mRAF.writeFloat(cIn);
    }

    @Override
    public void writeDouble(double cIn) throws IOException {
        checkRAF();
        mRAF.writeDouble(cIn);
    }

    @Override
    public void writeBytesWithLen(byte[] cBytes) throws IOException {
        checkRAF();
        // Writes a 4-byte length and then the bytes, the layout readBytesWithLen expects; a null
        // array throws NullPointerException.
        mRAF.writeInt(cBytes.length);
        mRAF.write(cBytes);
    }

    @Override
    public void writeUTF(String cString) throws IOException {
        checkRAF();
        if (cString == null) {
            // -1 marks null, which readUTF turns back into null.
            mRAF.writeInt(-1);
        } else {
            // The length is the UTF-8 byte count, not the char count: "é" writes length 2 and then
            // two bytes.
            byte[] bytes = cString.getBytes("UTF-8");
            mRAF.writeInt(bytes.length);
            mRAF.write(bytes);
        }
    }

    @Override
    public int getObjectSize(IJMStreamReadWrite cObj) throws IOException {
        checkRAF();
        // Measures by serializing into a scratch in-memory writer; this file and its pointer are
        // untouched, though the file must still be open.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JMStreamWriter writer = new JMStreamWriter(bos);
        writer.writeObject(cObj);
        writer.flush();
        int size = bos.size();
        writer.close();
        return size;
    }

    @Override
    public void writeObject(IJMStreamReadWrite cObj) throws IOException {
        checkRAF();
        // The object writes its own fields through this stream, starting at the current file
        // pointer.
        cObj.write(this);
    }

    @Override
    public int read(byte[] cBytes) throws IOException {
        checkRAF();
        return mRAF.read(cBytes);
    }

    @Override
    public int read(byte[] cBytes, int cOffset, int cLength) throws IOException {
        checkRAF();
        return mRAF.read(cBytes, cOffset, cLength);
    }

    @Override
    public byte[] readBytes(int cLen) throws IOException {
        checkRAF();
        // EOFException if fewer than cLen bytes remain.
        if (cLen < 0) throw new IOException("Negative length: " + cLen);
        byte[] buff = new byte[cLen];
        readFully(buff);
        return buff;
    }

    @Override
    public byte[] readBytesWithLen() throws IOException {
        checkRAF();
        // The 4-byte length is read first, so a negative stored length makes readBytes throw.
        return readBytes(readInt());
    }

    @Override
    public void readFully(byte[] cBytes) throws IOException {
        checkRAF();
        mRAF.readFully(cBytes);
    }

    @Override
    public void readFully(byte[] cBytes, int cOffset, int cLength) throws IOException {
        checkRAF();
        mRAF.readFully(cBytes, cOffset, cLength);
    }

    @Override
    public boolean readBoolean() throws IOException {
        checkRAF();
        return mRAF.readBoolean();
    }

    public char readChar() throws IOException {
        checkRAF();
        return mRAF.readChar();
    }

    @Override
    public byte readByte() throws IOException {
        checkRAF();
        return mRAF.readByte();
    }

    @Override
    public short readShort() throws IOException {
        checkRAF();
        return mRAF.readShort();
    }

    @Override
    public int readInt() throws IOException {
        checkRAF();
        return mRAF.readInt();
    }

    @Override
    public long readLong() throws IOException {
        checkRAF();
        return mRAF.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        checkRAF();
        return mRAF.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        checkRAF();
        return mRAF.readDouble();
    }

    @Override
    public String readUTF() throws IOException {
        checkRAF();
        int len = mRAF.readInt();
        // Negative or oversized lengths (over 10 MB) are treated as null
        if (len < 0 || len > 10485760) {
            return null;
        }
        byte[] buff = new byte[len];
        // A zero length skips the read and gives "", which stays distinct from the null returned
        // for a negative length.
        if (buff.length > 0) {
            mRAF.readFully(buff);
            return new String(buff, "UTF-8");
        }
        return "";
    }

    public void seek(long cLen) throws IOException {
        checkRAF();
        mRAF.seek(cLen);
    }

    public long getFilePointer() throws IOException {
        checkRAF();
        return mRAF.getFilePointer();
    }

    @Override
    public void skipBytes(int cLen) throws IOException {
        checkRAF();
        mRAF.skipBytes(cLen);
    }

    public FileDescriptor getFD() throws IOException {
        checkRAF();
        return mRAF.getFD();
    }

    public long length() throws IOException {
        checkRAF();
        return mRAF.length();
    }

    @Override
    public <T extends IJMStreamReadWrite> T readObject(Class<T> cClass) throws IOException {
        checkRAF();
        T theObj;
        try {
            // cClass needs an accessible no-argument constructor; reflection failures become an
            // IOException carrying only the exception's text.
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
     * Nothing is buffered at this level, since every write goes straight to the RandomAccessFile.
     */
    @Override
    public void flush() throws IOException {
    }

    @Override
    public OutputStream getInnerOutputStream() {
        // No OutputStream backs this stream, so callers receive null and must handle it.
        return null;
    }

    /**
     * Blocked locking.
     */
    public FileLock tryLock() throws IOException {
        checkRAF();
        FileChannel channel = mRAF.getChannel();
        // lock() waits until an exclusive lock on the whole file is held, which needs the stream
        // opened in "rw"; on a read-only channel it throws NonWritableChannelException.
        FileLock lock = channel.lock();
        // While the lock stays null it sleeps 500 ms and asks again; once the counter passes 10 it
        // throws, and an interrupt during the sleep also becomes an IOException.
        for (int i = 0; lock == null; ++i) {
            if (i > 10) {
                throw new IOException("Cann't lock");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                throw new IOException("Interrupted");
            }
            lock = channel.lock();
        }
        return lock;
    }

    public static byte[] readFully(String cFilePath) throws IOException {
        JMFileStream reader = new JMFileStream(cFilePath, MODE_Read);
        try {
            // The buffer is sized to the whole file; if the open failed, length() throws "RAF is
            // null" and finally still closes the stream.
            byte[] buff = new byte[(int) reader.length()];
            reader.readFully(buff);
            return buff;
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static JMStreamReader createStreamReader(String cFilePath) throws FileNotFoundException {
        // These wrap plain file streams, so data is read or written in order from the start of the
        // file, and opening the output stream truncates an existing file.
        return new JMStreamReader(new FileInputStream(cFilePath));
    }

    public static JMStreamWriter createStreamWriter(String cFilePath) throws FileNotFoundException {
        return new JMStreamWriter(new FileOutputStream(cFilePath));
    }

    public static void recursiveDel(String cFilePath) {
        recursiveDel(new File(cFilePath));
    }

    public static void recursiveDel(File cFilePath) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (cFilePath.isDirectory()) {
            File[] files = cFilePath.listFiles();
            // listFiles returns null on an I/O error, in which case only the delete below is
            // attempted.
            if (files != null) {
                for (File file : files) {
                    recursiveDel(file);
                }
            }
        }
        cFilePath.delete();
    }
}
