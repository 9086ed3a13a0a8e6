/*
 * Exercises the server side of the library: a JMM call sent over a loopback socket and answered by
 * a small server thread, RSA encryption and decryption with raw key numbers, a print stream that
 * indents by braces, and the uncaught-exception manager. The message test registers id 7 for
 * GetFans in OrderJMM. The client side sends through JMMWrapper_Java.sendJMM, and answer() reads
 * and writes in the order that call uses. The crash test replaces the JVM's default
 * uncaught-exception handler and logger, and restores both in a finally block.
 */
package com.cyrelix.lib.java;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrelix.lib.java.io.JMStreamReader;
import com.cyrelix.lib.java.io.JMStreamWriter;
import com.cyrelix.lib.java.io.JavaPrintStream;
import com.cyrelix.lib.java.structure.JMStructureWrapper_Java;
import com.cyrelix.lib.java.structure.message.JMMWrapper_Java;
import com.cyrelix.lib.java.structure.message.OrderJMM;
import com.cyrelix.lib.java.util.JMCrypto_RSA;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The server side of the library: messages over a socket, RSA, printing, crash logging. */
public class ServerTest {
    /**
     * Runs once before any test, so every structure the tests build has the Java wrapper in place.
     */
    @BeforeClass
    public static void initLibrary() {
        JMStructure.init(new JMStructureWrapper_Java());
    }

    /** A caller's message: asks for a page of fan names. */
    public static class GetFans extends JMM {
        /**
         * Call_ fields travel from caller to server; Reply_ fields travel back, as the test's
         * assertions check on each side.
         */
        public String Call_Group = "";
        public JMVector<String> Reply_List_Fans = new JMVector<String>(String.class);
    }

    /** A small server's side of one call: reads it, lets reply fill the answer, and sends it. */
    public static GetFans answer(Socket socket, Consumer<GetFans> reply) throws IOException {
        JMStreamReader reader = new JMStreamReader(socket.getInputStream());
        GetFans jmm = (GetFans) OrderJMM.getJMM(reader.readInt());
        JMMWrapper_Java.ov2_readCallFields(jmm, reader);
        reply.accept(jmm);
        // Set before the reply fields are written, so the caller's isSuccess() sees OK.
        jmm.Reply_ZZ_ResultCode = JMM.ResultCode_OK;
        JMStreamWriter writer = new JMStreamWriter(socket.getOutputStream());
        writer.writeBoolean(true);
        JMMWrapper_Java.ov3_writeReplyFields(jmm, writer);
        writer.flush();
        return jmm;
    }

    @Test
    public void jmmOverSocketCarriesCallReplyAndPaging() throws Exception {
        // Both ends run in this JVM, so one registry serves the client and the server.
        OrderJMM.init(new OrderJMM[]{new OrderJMM(7, GetFans.class)});
        AtomicReference<GetFans> received = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which the client reads back with
        // getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread loop = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    received.set(answer(socket, jmm -> {
                        for (int i = 0; i < 2; i++) {
                            // Names are built from the group and the requested start: from 10, the
                            // two names are "EXO-L-10" and "EXO-L-11".
                            jmm.Reply_List_Fans.add(jmm.Call_Group + "-" + (jmm.List_Call_LimitFrom + i));
                        }
                    }));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            loop.start();

            GetFans call = new GetFans();
            call.Call_Group = "EXO-L";
            call.List_Call_LimitFrom = 10;
            call.List_Call_ListMaxCount = 5;
            try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
                assertTrue(JMMWrapper_Java.sendJMM(call, socket));
            }
            // Waits at most 5 seconds for the server thread before the checks read what it
            // received.
            loop.join(5000);

            assertEquals("EXO-L", received.get().Call_Group);
            assertEquals(10, received.get().List_Call_LimitFrom);
            assertEquals(5, received.get().List_Call_ListMaxCount);
            assertTrue(call.isSuccess());
            assertEquals(List.of("EXO-L-10", "EXO-L-11"), new ArrayList<>(call.Reply_List_Fans.getVector()));
            // Only 2 names came back against a page size of 5, so the list is expected to report
            // no more.
            assertTrue(call.isNoMoreList());
            // The start is expected to advance by the number of names received: 10 + 2 = 12.
            assertEquals(12, call.List_Call_LimitFrom);
        }
    }

    @Test
    public void rsaEncryptsAndDecrypts() throws Throwable {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit pair keeps key generation fast in the test.
        generator.initialize(1024);
        java.security.KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();

        byte[] secret = "fan club".getBytes("UTF-8");
        // BigInteger.toByteArray gives the big-endian two's-complement bytes, which may begin with
        // a zero sign byte.
        byte[] sealed = JMCrypto_RSA.encrypt(secret, pub.getPublicExponent().toByteArray(), pub.getModulus().toByteArray());
        // ISO-8859-1 maps each byte to one char, so the check looks for the plaintext bytes
        // anywhere in the ciphertext.
        assertFalse(new String(sealed, "ISO-8859-1").contains("fan club"));
        byte[] opened = JMCrypto_RSA.decrypt(sealed, priv.getPrivateExponent().toByteArray(), priv.getModulus().toByteArray());
        // Zero bytes and whitespace around the text are stripped, so only the plaintext itself is
        // compared.
        assertEquals("fan club", new String(opened, "UTF-8").trim().replace("\0", ""));
    }

    @Test
    public void printStreamIndentsBlocks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JavaPrintStream out = new JavaPrintStream(bytes);
        out.prfln("if (%s) {", "x");
        out.prfln("a();");
        out.prfln("} else {");
        out.prfln("{ b(); }");
        out.prfln("}");
        // Lines after one ending in "{" get a tab; "}" and "} else {" return to the outer level;
        // "{ b(); }" opens and closes on one line and leaves the next line's depth unchanged.
        assertEquals("if (x) {\n\ta();\n} else {\n\t{ b(); }\n}\n", bytes.toString("UTF-8"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        List<String> logged = new ArrayList<>();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Stands in as the previous handler, to show that the crash is passed on after logging.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            JMLog.init("server", true, new JMLogWrapper_Server(false) {
                @Override public void e(String s) { logged.add(s); }
            });
            JMExceptionManager_Server.init();
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();

            // The logged line is the fixed prefix followed by the exception's message.
            assertEquals("!!! UncaughtExcetion - crash", logged.get(0));
            assertSame(crash, handedOn.get(0));

            // A plain JVM has no default handler before init: the crash is still logged, and the
            // handler does not fail on the missing previous one.
            Field saved = JMExceptionManager_Server.class.getDeclaredField("sDefaultUEH");
            // Clears the handler that the first init saved, so the second init starts as on a JVM
            // with none.
            saved.setAccessible(true);
            saved.set(null, null);
            Thread.setDefaultUncaughtExceptionHandler(null);
            JMExceptionManager_Server.init();
            // What the JVM does with a thread's crash: hands it to the default handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("second crash"));
            assertTrue(logged.contains("!!! UncaughtExcetion - second crash"));
        } finally {
            // Puts back the JVM handler and the logger so later tests see them as before.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            JMLog.init(null, false, null);
        }
    }
}
