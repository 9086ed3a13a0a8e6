package com.cyrerio.exo_fanclub.androidapp;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the club's stand-in server (stubs/server/ClubServer.java) in its own process on
 * 127.0.0.1:443, with a self-signed key for the club's host names that the test JVM trusts
 * (target/stub-trust.p12, named in surefire's argLine).
 */
public class StubServer {
    static final String PASSWORD = "changeit";
    /** Where the server records the devices registered for push. */
    public static final File DEVICES = new File("target/devices.json");
    private static Process sProcess;

    public static synchronized void start() {
        // A live process is reused, so repeated calls from several tests start only one server.
        if (sProcess != null && sProcess.isAlive()) {
            return;
        }
        try {
            File keys = new File("target/stub.p12");
            // The keys are made once per target folder: first the key pair, then its certificate,
            // then a trust store holding that certificate. The steps run in this order because
            // each one reads the file the one before it wrote.
            if (!keys.exists()) {
                keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=fanclub.example", "-ext", "SAN=dns:fanclub.example,dns:card-service.example",
                        "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
                keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", "target/stub.cer");
                keytool("-importcert", "-noprompt", "-alias", "stub", "-file", "target/stub.cer",
                        "-keystore", "target/stub-trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
            }
            // The source file is launched directly with java, and stub.classpath supplies the JSON
            // library it imports. The keystore path and the password are passed as arguments.
            sProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("stub.classpath"), "-Dstub.data=stubs/server/club.json", "-Dstub.devices=" + DEVICES.getPath(),
                    "stubs/server/ClubServer.java", keys.getPath(), PASSWORD)
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
            // Tries every 200 ms, each attempt waiting up to 500 ms to connect, for at most 60
            // seconds. If the process exits early or the deadline passes, it throws
            // IllegalStateException carrying the last connect error.
            for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                    return;
                } catch (IOException notYet) {
                    if (!sProcess.isAlive() || System.currentTimeMillis() > end) {
                        throw new IllegalStateException("The stand-in server did not start", notYet);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (sProcess != null) {
            sProcess.destroy();
            try {
                sProcess.waitFor();
            } catch (InterruptedException ignored) {
            }
            sProcess = null;
        }
    }

    /**
     * Runs the JDK's own keytool with these arguments, sharing this process's output, and throws
     * on any nonzero exit code.
     */
    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + String.join(" ", args));
        }
    }
}
