/*
 * Plays a registered clip in JMVideoView against Robolectric's shadow media player and checks the
 * events the view reports. Before each test, startApp registers the clip. play builds the view,
 * and listen attaches a listener that writes each event as a string into the shared events list,
 * then creates the surface. The tests advance the main looper's clock so the player moves on.
 * Because events arrive off the test thread, they also wait in real time and poll the list.
 */
package com.cyrelix.lib.android.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;

import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JMVideoView playing a file, with Robolectric's media player standing for the device's. */
@RunWith(AppTestRunner.class)
public class VideoTest {
    /**
     * The path only serves as a key into the shadow's media table; nothing is read from it.
     */
    static final String CLIP = "/sdcard/Movies/showcase.mp4";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Activity activity;
    /**
     * Written from the listener and read by the polling loops; the copy-on-write list lets both
     * happen without locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        AppHost.start();
        activity = Robolectric.buildActivity(Activity_Default.class).setup().get();
        // The clip lasts 4000 ms and finishes preparing 100 ms after prepare, in the shadow's
        // virtual time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(4000, 100));
    }

    JMVideoView play() {
        return listen(new JMVideoView(activity, android.R.drawable.stat_sys_download, CLIP));
    }

    JMVideoView listen(JMVideoView video) {
        video.setOnJMVideoListener(new JMVideoView.OnJMVideoListener() {
            public void onPlayPositionChanged(MediaPlayer mp, int posBySecond) { events.add("at " + posBySecond); }
            public void onPlayCompleted(MediaPlayer mp) { events.add("completed"); }
            public boolean onError(MediaPlayer mp, int error) { events.add("error " + error); return true; }
        });
        // The window's part: the video surface is ready.
        SurfaceView surface = AppHost.find(video, SurfaceView.class);
        // Every test advances the clock only after this call, so the player is set up with a
        // surface already available.
        video.surfaceCreated(surface.getHolder());
        return video;
    }

    @Test
    public void playsReportsPositionAndCompletion() throws Exception {
        JMVideoView video = play();
        // With a limit of 1000 no buffering error is expected; the error test sets 1 and does
        // expect MEDIA_ERROR_FAILTOBUFFERING.
        video.setMaxWaitForBuffering(1000);
        // 200 ms of virtual time passes the 100 ms preparation delay, so the player is prepared
        // and playing by the assertion.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(video.getMediaPlayer().isPlaying());

        // Played time advances with the clock; the view's monitor reads it every third of a second.
        for (int second = 1; second <= 2; second++) {
            // Each idle moves play time one second; the real-time loop after it waits up to 5 s
            // for that whole second to be reported.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            final String at = "at " + second;
            for (long end = System.currentTimeMillis() + 5000; !events.contains(at) && System.currentTimeMillis() < end; ) Thread.sleep(50);
        }
        // Exactly two position events and nothing else, so no error or completion has come after 2
        // s of a 4 s clip.
        assertEquals(List.of("at 1", "at 2"), events);
        // The real sleep gives posted work time to arrive before the looper is drained and the
        // progress view is checked.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, video.mLL_Progress.getVisibility());
        // Another 2000 ms takes play time past the 4000 ms duration, so the last event must be
        // completion.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("completed", events.get(events.size() - 1));
        video.release();
    }

    @Test
    public void repeatedPlaybackErrorsAndStalledBufferingAreReported() throws Exception {
        JMVideoView video = play();
        video.setMaxWaitForBuffering(1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 3; i++) {
            // The same error fired three times must yield a single CANTPLAY event, so repeated
            // errors from one player are reported once.
            shadowOf(video.getMediaPlayer()).invokeErrorListener(-38, 0);
        }
        assertEquals(List.of("error " + JMVideoView.MEDIA_ERROR_CANTPLAY), events);

        // With a 1 ms buffering limit, a buffering failure is reported later; waitFor polls until
        // it appears.
        AppHost.waitFor(() -> events.contains("error " + JMVideoView.MEDIA_ERROR_FAILTOBUFFERING));
        video.release();

        events.clear();
        String missing = "/sdcard/Movies/missing.mp4";
        // The shadow throws this IOException when the source is set, so CANTPLAY must be reported
        // inside listen without any clock advance.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        JMVideoView broken = listen(new JMVideoView(activity, missing));
        assertEquals(List.of("error " + JMVideoView.MEDIA_ERROR_CANTPLAY), events);
        broken.release();
    }

    @Test
    public void newSourcePlaysInPlaceOfTheOldOne() throws Exception {
        JMVideoView video = play();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        FileDescriptor fd = new FileInputStream(folder.newFile("encore.mp4")).getFD();
        // The new source is registered under the descriptor's own data source, 3000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // As on a device, the playing player refuses a source until it is reset.
        shadowOf(video.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        video.setDataSource(fd);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // getMediaPlayer is read again, so this holds whether the view reused its player or
        // replaced it.
        assertEquals(DataSource.toDataSource(fd), shadowOf(video.getMediaPlayer()).getDataSource());
        assertTrue(video.getMediaPlayer().isPlaying());
        video.release();
    }
}
