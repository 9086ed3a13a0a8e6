/*
 * Tests the core helpers against a small Project stub that JMProject serves as the current
 * project. Covered are strings chosen by language with fallbacks, language and country code
 * lookups, ARGB colour packing, logging sent to a wrapper or the console, JMDate fields,
 * formatting, parsing and intervals, and rising unique ids with their key encoding. JMProject and
 * JMLog hold static state, so reset() clears both after every test. The console helper swaps
 * System.out and System.err while logging runs, and restores them even if the logging throws.
 */
package com.cyrelix.lib.core;

import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrelix.lib.core.structure.util.JMUUID;
import com.cyrelix.lib.java.JMLogWrapper_Server;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Strings by language, codes, colours, logging, dates and ids. */
public class CoreTest {
    /** A project as an application gives it: its language, formatter and date parser. */
    static class Project implements IJMProject {
        JMLanguage language = JMLanguage.English;

        public JMLanguage getLanguage() { return language; }

        public String format(String format, Object... args) { return String.format(format, args); }

        public Date parseFromDateTimeFormat(String dateTime) throws Exception {
            // Matches the "yyyy-MM-dd HH:mm:ss" text that the parsing test hands to JMDate after
            // setting this project.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        }
    }

    /**
     * JUnit 4 builds a new test instance for each test method, so a language change in one test
     * never reaches another.
     */
    Project project = new Project();

    @After
    public void reset() {
        // Clears the static project and logger so a test that set them cannot leak into the next.
        JMProject.setProject(null);
        JMLog.init(null, false, null);
    }

    @Test
    public void stringFollowsProjectLanguageWithFallbacks() {
        JMProject.setProject(project);
        JMString hello = new JMString() {{
            str(JMLanguage.Korean, "안녕 %s");
            str(JMLanguage.English, "Hello %s");
            str(JMLanguage.Chinese, "你好 %s");
        }};
        assertEquals("Hello EXO", hello.get("EXO"));
        project.language = JMLanguage.Korean;
        // toString gives the Korean template unformatted; only get() fills the %s.
        assertEquals("안녕 %s", hello.toString());
        // No entry exists for Chinese_Simplified, and the test expects the plain Chinese entry to
        // be used instead.
        assertEquals("你好 %s", hello.getFromLang(JMLanguage.Chinese_Simplified));
        // Japanese has no entry and no related language here, and the test expects English.
        assertEquals("Hello %s", hello.getFromLang(JMLanguage.Japanese));
        // A string holding only a Thai entry is expected to return that entry for any missing
        // language.
        assertEquals("only", new JMString() {{ str(JMLanguage.Thai, "only"); }}.getFromLang(JMLanguage.Japanese));
    }

    @Test
    public void languageAndCountryCodes() {
        assertEquals(JMLanguage.Korean, JMLanguage.getValue("kor", JMLanguage.English));
        assertEquals(JMLanguage.Chinese_Simplified, JMLanguage.getValue("zh-CN", JMLanguage.English));
        assertEquals(JMLanguage.English, JMLanguage.getValue(null, JMLanguage.English));
        assertEquals("ko", JMLanguage.Korean.getISOCode());
        assertEquals(JMLanguage.Korean, JMLanguage.getFromCountry("KR"));
        assertEquals(JMCountry.Korea, JMCountry.getValue("KOR", JMCountry.USA));
        assertEquals(JMCountry.USA, JMCountry.getValue("kr", JMCountry.USA));
        assertEquals(JMCountry.Korea, JMCountry.getFromLanguage("ko"));
        assertEquals("KR", JMCountry.Korea.getISOCode());
    }

    @Test
    public void colorPacksArgb() {
        JMColor color = new JMColor(0x80, 0x12, 0x34, 0x56);
        // Alpha 0x80, red 0x12, green 0x34 and blue 0x56 pack high to low into 0x80123456.
        assertEquals(0x80123456, color.getARGB());
        assertEquals("80123456", color.toHexString());
        // The three-argument constructor is expected to use full alpha: (0, 0, 255) gives
        // 0xFF0000FF.
        assertEquals(0xFF0000FF, new JMColor(0, 0, 255).getARGB());
        assertEquals(0x80123456, new JMColor(0x80123456).getARGB());
    }

    /** Runs the logging with standard out and err captured; returns "out|err". */
    static String console(Runnable logging) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            logging.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Line separators become "/" so the expected strings do not depend on the platform.
        return outBytes.toString().replace(System.lineSeparator(), "/") + "|" + errBytes.toString().replace(System.lineSeparator(), "/");
    }

    @Test
    public void logGoesToWrapperOrConsoleWhileDebugging() {
        JMLog.init("test", false, new JMLogWrapper_Server(false));
        String logged = console(() -> {
            JMLog.d("hello");
            JMLog.e("bad");
            JMLog.ex(new IllegalStateException("boom"), "while testing");
        });
        // Debug text is expected on out, while errors and the exception go to err as the message
        // followed by "Caused by: class, message". startsWith leaves any later trace lines
        // unchecked.
        assertTrue(logged.startsWith("hello/|bad/while testing/Caused by: java.lang.IllegalStateException, boom/"));

        // No wrapper and debugging on: both levels are expected to reach the console directly.
        JMLog.init("test", true, null);
        assertEquals("shown/|failed/", console(() -> {
            JMLog.d("shown");
            JMLog.e("failed");
        }));
        JMLog.setDebugging(false);
        // With debugging off, a debug line is expected to print nothing on either stream.
        assertEquals("|", console(() -> JMLog.d("hidden")));
    }

    @Test
    public void dateFormatTokensIncludingMilliseconds() {
        JMDate date = new JMDate();
        date.setYear(2024);
        date.setMonth(3);
        date.setDayOfMonth(9);
        date.setHour(14);
        date.setMinute(5);
        date.setSecond(7);
        date.setMilliSecond(42);
        assertEquals(42, date.getMilliSecond());
        assertEquals(7, date.getSecond());
        assertEquals("2024-03-09 14:05:07", date.toStringForDateTime());
        // "h" gives the 12-hour hour, so 14 becomes 2 PM, and "S" gives the 42 milliseconds.
        assertEquals("2:05 PM 42", date.format("h:mm a S"));
        assertEquals("2024-03-09 14:05:07", new JMDate(date.getTime()).format("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void dateParseAgoIntervalAndMidnight() {
        JMProject.setProject(project);
        assertEquals("2020-01-02 12:30:00", new JMDate("2020-01-02 12:30:00").toStringForDateTime());

        // The time is 5 minutes and 10 ms in the past, so the elapsed time is at least 5 minutes,
        // which is expected to read "5 mins ago".
        assertEquals("5 mins ago", new JMDate(JMDate.getCurrentTime() - 5 * JMDate.TIME_Minute - 10).formatBefore());
        // A time one hour in the future is expected to read as just now.
        assertEquals(JMString.ZZ_JMDate_FormatBefore.JustAgo.get(), new JMDate(JMDate.getCurrentTime() + JMDate.TIME_Hour).formatBefore());

        // Times 10000 and 7000 are 3000 apart, equal to the interval, and are expected to count as
        // outside it. At 7001 the gap is 2999, inside; a second time after the first, 10001,
        // counts as outside.
        assertTrue(JMDate.isNotInInterval(10000, 7000, 3000));
        assertFalse(JMDate.isNotInInterval(10000, 7001, 3000));
        assertTrue(JMDate.isNotInInterval(10000, 10001, 3000));

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Today's local midnight, built with every field below the day set to zero.
        assertEquals(midnight.getTimeInMillis(), JMDate.getTodayTime());
    }

    @Test
    public void uuidsGrowStayUniqueAndRoundTripAsKeys() {
        Set<Long> ids = new HashSet<>();
        long last = 0;
        for (int i = 0; i < 1000; i++) {
            long id = JMUUID.getNewUUID();
            // Each new id must be strictly greater than the last, which also makes all 1000
            // distinct.
            assertTrue(id > last);
            last = id;
            ids.add(id);
        }
        assertEquals(1000, ids.size());
        assertEquals(last, JMUUID.decodeFromUKey(JMUUID.encodeToUKey(last)));
        // -1 must survive the key encoding as well.
        assertEquals(-1L, JMUUID.decodeFromUKey(JMUUID.encodeToUKey(-1L)));

        Set<JMUUID> members = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            members.add(new JMUUID() {
                @Override public long getUUID() { return 77L; }
                @Override public void setUUID(long pVal) { }
                @Override public String getUKey() { return encodeToUKey(77L); }
                @Override public void setUKey(String pVal) { }
            });
        }
        // Two separate objects returning the same id 77 count as one set member, so JMUUID
        // equality and hashing are expected to follow the id.
        assertEquals(1, members.size());
    }
}
