/*
 * Checks JMStructure serialisation through the Java wrapper. Member covers the primitive, string,
 * enum, byte array, date, vector and table field kinds, and is sent through binary streams, JSON
 * and a random-access file. assertSameMember compares each field of a fresh member() with what
 * came back. MemberV1 reads the newer bytes to show that fields it does not declare are skipped.
 * Columns and MemberRow do the same for database column types, whose values can be null or set
 * from text.
 */
package com.cyrelix.lib.java;

import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.database.JMDBTableRow;
import com.cyrelix.lib.core.structure.database.JMDB_bigint;
import com.cyrelix.lib.core.structure.database.JMDB_datetime;
import com.cyrelix.lib.core.structure.database.JMDB_decimal;
import com.cyrelix.lib.core.structure.database.JMDB_enum;
import com.cyrelix.lib.core.structure.database.JMDB_int;
import com.cyrelix.lib.core.structure.database.JMDB_mediumblob;
import com.cyrelix.lib.core.structure.database.JMDB_varchar;
import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrelix.lib.core.structure.util.JMTable;
import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrelix.lib.java.io.JMFileStream;
import com.cyrelix.lib.java.io.JMStreamReader;
import com.cyrelix.lib.java.io.JMStreamWriter;
import com.cyrelix.lib.java.structure.JMStructureWrapper_Java;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** JMStructure through the Java serialiser: binary, JSON, files, and database column values. */
public class StructureTest {
    /**
     * A new temporary folder for each test, deleted after it, so the file test starts from an
     * empty file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initLibrary() {
        // Runs before any test so that every serialisation and JSON call uses the Java wrapper.
        JMStructure.init(new JMStructureWrapper_Java());
    }

    public static class Member extends JMStructure {
        public boolean mActive;
        public byte mLevel;
        public short mRank;
        public int mPoints;
        public long mId;
        public double mRate;
        public String mName;
        /**
         * The default is English and member() sets Korean, so a round trip that lost the enum
         * would show.
         */
        public JMLanguage mLanguage = JMLanguage.English;
        public byte[] mPhoto;
        /**
         * Created here because member() sets its time and the reader fills it in place.
         */
        public JMDate mJoined = new JMDate();
        public JMVector<String> mTags = new JMVector<String>(String.class);
        public JMTable<String, JMLanguage> mScores = new JMTable<String, JMLanguage>(String.class, JMLanguage.class);
    }

    /** An older version of Member: the fields it lacks are skipped on read. */
    public static class MemberV1 extends JMStructure {
        public int mPoints;
        public String mName;
    }

    /**
     * Builds a fresh member on each call, so the expected and actual objects are always separate.
     */
    static Member member() {
        Member m = new Member();
        m.mActive = true;
        m.mLevel = 7;
        m.mRank = -3;
        m.mPoints = 120000;
        // 2^40 lies beyond the int range, so only a full 64-bit write keeps it.
        m.mId = 1L << 40;
        m.mRate = 0.25;
        m.mName = "Baekhyun";
        m.mLanguage = JMLanguage.Korean;
        // 0xff is the byte -1, which checks that signed bytes come back unchanged.
        m.mPhoto = new byte[]{1, 2, 3, (byte) 0xff};
        m.mJoined.setTime(1500000000123L);
        m.mTags.add("exo");
        m.mTags.add("l");
        m.mScores.add("quiz", JMLanguage.Japanese);
        return m;
    }

    static void assertSameMember(Member expected, Member actual) {
        assertEquals(expected.mActive, actual.mActive);
        assertEquals(expected.mLevel, actual.mLevel);
        assertEquals(expected.mRank, actual.mRank);
        assertEquals(expected.mPoints, actual.mPoints);
        assertEquals(expected.mId, actual.mId);
        // A delta of 0 demands exactly the same double; 0.25 is exact in binary.
        assertEquals(expected.mRate, actual.mRate, 0);
        assertEquals(expected.mName, actual.mName);
        assertEquals(expected.mLanguage, actual.mLanguage);
        assertArrayEquals(expected.mPhoto, actual.mPhoto);
        assertEquals(expected.mJoined.getTime(), actual.mJoined.getTime());
        assertEquals(expected.mTags.getVector(), actual.mTags.getVector());
        // Checks only the one entry that member() puts into the table.
        assertEquals(JMLanguage.Japanese, actual.mScores.getValueWithKey("quiz"));
    }

    @Test
    public void binaryRoundTripAndUnknownFieldsSkipped() throws Exception {
        byte[] bytes = JMStreamWriter.serialize(member());
        assertSameMember(member(), JMStreamReader.deserialize(bytes, Member.class));

        // Bytes written from Member are read as the smaller MemberV1, which keeps just the two
        // fields it shares.
        MemberV1 old = JMStreamReader.deserialize(bytes, MemberV1.class);
        assertEquals(120000, old.mPoints);
        assertEquals("Baekhyun", old.mName);
    }

    public static class WithPrivate extends JMStructure {
        private int mHidden = 1;
        public String mName = "Suho";
    }

    @Test
    public void declaredValueFieldsSkipNonPublicOnes() {
        JMVector<java.lang.reflect.Field> fields = JMStructureWrapper_Java.getValueFields(new WithPrivate(), null, true);
        assertEquals(1, fields.size());
        // The private field is expected to be left out, so only the public mName remains.
        assertEquals("mName", fields.get(0).getName());
    }

    @Test
    public void streamRejectsNegativeLengthAndClosesTwice() throws Exception {
        // Four 0xFF bytes read as the int -1, a length that must be rejected with an IOException.
        JMStreamReader reader = new JMStreamReader(new java.io.ByteArrayInputStream(new byte[]{-1, -1, -1, -1}));
        try {
            reader.readBytesWithLen();
            org.junit.Assert.fail("negative length read");
        } catch (java.io.IOException expected) {
        }
        JMStreamWriter writer = new JMStreamWriter(new java.io.ByteArrayOutputStream());
        writer.close();
        // A second close is expected not to throw.
        writer.close();
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        String json = member().toJSON();
        // JSON keys are the field names.
        assertEquals("Baekhyun", new JSONObject(json).getString("mName"));
        Member back = new Member();
        back.fromJSON(json);
        assertSameMember(member(), back);
    }

    @Test
    public void fileStreamRoundTrip() throws Exception {
        File file = folder.newFile("member.bin");
        // Opened read-write to write the object and then a marker string.
        JMFileStream out = new JMFileStream(file, "rw");
        out.writeObject(member());
        out.writeUTF("end");
        out.close();

        JMFileStream in = new JMFileStream(file, "r");
        // Reads must come in the order they were written: the object first, then the string.
        assertSameMember(member(), in.readObject(Member.class));
        assertEquals("end", in.readUTF());
        in.close();
    }

    public static class Columns extends JMStructure {
        public JMDB_int mCount = new JMDB_int();
        public JMDB_bigint mId = new JMDB_bigint();
        public JMDB_varchar mName = new JMDB_varchar();
        public JMDB_mediumblob mData = new JMDB_mediumblob();
        public JMDB_datetime mAt = new JMDB_datetime();
        public String mTail = "tail";
    }

    @Test
    public void databaseColumnsFromTextAndThroughStreams() throws Exception {
        Columns c = new Columns();
        // Column values are parsed from the database's text form: "42" gives 42, and null leaves
        // the column null.
        c.mCount.setFromDB("42");
        c.mId.setFromDB(null);
        c.mName.setFromDB("Kai");
        c.mData.set(new byte[]{9, 8, 7});
        assertEquals(42, c.mCount.get());
        assertTrue(c.mId.isNull());
        JMDB_decimal price = new JMDB_decimal(1.5);
        // A value given at construction is expected to be cleared to null by a null from the
        // database.
        price.setFromDB(null);
        assertTrue(price.isNull());
        // A name that is not a constant of the enum is expected to leave the column null.
        assertTrue(new JMDB_enum<Thread.State>(Thread.State.class, "NOT_A_STATE").isNull());

        // The round trip is expected to keep both set values and null states, including mAt, which
        // was never set. The plain String field travels alongside.
        Columns back = JMStreamReader.deserialize(JMStreamWriter.serialize(c), Columns.class);
        assertEquals(42, back.mCount.get());
        assertTrue(back.mId.isNull());
        assertEquals("Kai", back.mName.get());
        assertArrayEquals(new byte[]{9, 8, 7}, back.mData.get());
        assertTrue(back.mAt.isNull());
        assertEquals("tail", back.mTail);
    }

    /**
     * Only the JMDB column fields are expected in the row's JSON; the plain String is left out.
     */
    public static class MemberRow extends JMDBTableRow {
        public JMDB_int CPoints = new JMDB_int();
        public JMDB_varchar CName = new JMDB_varchar();
        public String mNote = "not a column";
    }

    @Test
    public void tableRowJsonHoldsItsColumns() throws Exception {
        MemberRow row = new MemberRow();
        row.CPoints.set(5);
        row.CName.set("Chen");
        JSONObject json = new JSONObject(row.toJSON());
        assertTrue(json.has("CPoints") && json.has("CName"));
        assertTrue(!json.has("mNote"));

        MemberRow back = new MemberRow();
        back.fromJSON(row.toJSON());
        assertEquals(5, back.CPoints.get());
        assertEquals("Chen", back.CName.get());
        // A column never set reads as null.
        assertNull(new MemberRow().CName.get());
    }
}
