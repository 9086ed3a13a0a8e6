/*
 * Tests JMMSender through the project's sendJMM: once with a socket-based project talking to a
 * local ServerSocket, and twice with the app's own project, against a port with no listener and
 * with no active network. Each result is recorded with whether it arrived on the main looper, and
 * the app's project is put back after each test.
 */
package com.cyrelix.lib.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.cyrelix.lib.android.messanger.JMMSender;
import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.JMProject;
import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.java.ServerTest;
import com.cyrelix.lib.java.structure.message.JMMWrapper_Java;
import com.cyrelix.lib.java.structure.message.OrderJMM;
import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JMMSender through the project's sendJMM: the app's own, and a caller's socket transport. */
@RunWith(AppTestRunner.class)
public class JMMSenderTest {
    /**
     * The app's own project, restored after tests that swap the global one.
     */
    IJMProject_AndroidApp app;

    /** A caller's project: the app, with messages sent over a socket in the library's format. */
    class SocketProject implements IJMProject_AndroidApp {
        /**
         * Counts sendJMM calls so the test can see the retry.
         */
        int attempts;

        public Context getAppContext() { return app.getAppContext(); }
        public View getLoginLayout(MLContent content) { return null; }
        public boolean isLogined() { return false; }
        public Class<? extends MLActivity> getDefaultActivityClass() { return app.getDefaultActivityClass(); }
        public Class<? extends MLContent> getDefaultMLContentClass() { return app.getDefaultMLContentClass(); }
        public JMLanguage getLanguage() { return app.getLanguage(); }
        public String format(String format, Object... args) { return app.format(format, args); }
        public Date parseFromDateTimeFormat(String dateTime) throws Exception { return app.parseFromDateTimeFormat(dateTime); }

        public boolean sendJMM(JMM jmm, String domain, String ip, int port, int timeout, int retry) {
            attempts++;
            // Each attempt opens a new socket; any IO or runtime failure returns false, which
            // counts as a failed attempt.
            try (Socket socket = new Socket(ip, port)) {
                // The timeout becomes the socket's read timeout in milliseconds.
                socket.setSoTimeout(timeout);
                return JMMWrapper_Java.sendJMM(jmm, socket);
            } catch (IOException | RuntimeException e) {
                System.err.println("JMM transport: " + e);
                return false;
            }
        }
    }

    @Before
    public void startApp() {
        AppHost.start();
        app = JMProject_AndroidApp.getApplication();
        // Registers GetFans under order 7 with OrderJMM before each test.
        OrderJMM.init(new OrderJMM[]{new OrderJMM(7, ServerTest.GetFans.class)});
    }

    @After
    public void restoreApp() {
        JMProject.setProject(app);
    }

    static <T extends JMM> List<String> send(JMMSender<T> sender) throws InterruptedException {
        List<String> results = new ArrayList<>();
        // Records the result code, tagged when delivered on the main looper.
        sender.setResultListener(jmm -> results.add(jmm.Reply_ZZ_ResultCode + (Looper.myLooper() == Looper.getMainLooper() ? " on UI" : "")));
        sender.start();
        sender.join();
        // join waits out the sender thread, but the listener runs later on the main thread, so the
        // test waits for it too.
        AppHost.waitFor(() -> !results.isEmpty());
        return results;
    }

    @Test
    public void socketTransportRetriesAndDeliversReplyOnUiThread() throws Exception {
        SocketProject project = new SocketProject();
        JMProject.setProject(project);
        ServerTest.GetFans call = new ServerTest.GetFans();
        call.Call_Group = "EXO-L";
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread loop = new Thread(() -> {
                try {
                    // The first connection is closed at once so the first attempt fails; the
                    // second gets a real answer.
                    server.accept().close();
                    try (Socket socket = server.accept()) {
                        // The server side appends the call's group plus " fan" to the reply list.
                        ServerTest.answer(socket, jmm -> jmm.Reply_List_Fans.add(jmm.Call_Group + " fan"));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            loop.start();
            long started = System.currentTimeMillis();
            List<String> results = send(new JMMSender<>(call, true).setServer("jmm.example", "127.0.0.1", server.getLocalPort()).setStartDelay(300));
            // The 300 ms start delay shows in the elapsed time.
            assertTrue(System.currentTimeMillis() - started >= 300);
            assertEquals(List.of(JMM.ResultCode_OK + " on UI"), results);
            // Two attempts: the closed connection, then the answered one.
            assertEquals(2, project.attempts);
            assertEquals("EXO-L fan", call.Reply_List_Fans.get(0));
            loop.join(5000);
        }
    }

    @Test
    public void appWithoutJmmReportsFailureAfterRetries() throws Exception {
        // The app's own sendJMM, to a local port the test never listens on, with three retries,
        // ends in ResultCode_Fail_UnknownException.
        List<String> results = send(new JMMSender<>(ServerTest.GetFans.class).setServer("jmm.example", "127.0.0.1", 9).setRetryCount(3));
        assertEquals(List.of(JMM.ResultCode_Fail_UnknownException + " on UI"), results);
    }

    @Test
    public void noNetworkReportsNetworkError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, isNetworkAvailable is false and the sender reports
        // ResultCode_NetworkError.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<String> results = send(new JMMSender<>(ServerTest.GetFans.class).setServer("jmm.example", "127.0.0.1", 9));
        assertEquals(List.of(JMM.ResultCode_NetworkError + " on UI"), results);
    }
}
