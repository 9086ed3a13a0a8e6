/*
 * Exercises two recorder views against Robolectric's shadow camera and media recorder. Before each
 * test, startApp registers a back camera at id 0 with orientation 90 and one profile for each of
 * two qualities, so the views find a camera and a profile to configure from. The first test drives
 * JMRecorderView through file descriptors and checks its info events, orientation, recording state
 * and resets. The second drives JMRecorderViewN through paths, passes it the preview-surface
 * callbacks by hand, and checks the recorder's output path and state after each step.
 */
package com.cyrelix.lib.android.view;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorder views, with Robolectric's camera and recorder standing for the device's. */
@RunWith(AppTestRunner.class)
public class RecorderTest {
    /**
     * TemporaryFolder gives each test fresh output files and deletes them afterwards, so clips
     * from one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Activity activity;

    @Before
    public void startApp() {
        AppHost.start();
        // setup() takes the activity through create, start and resume, so the views below get a
        // live context.
        activity = Robolectric.buildActivity(Activity_Default.class).setup().get();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0 is the one whose orientation the first test reads back, so the 90 set here
        // is the value it asserts.
        ShadowCamera.addCameraInfo(0, back);
        // The same profile is registered under both quality constants, so the view finds a profile
        // whichever of the two it asks for.
        for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                    10, quality, 2, 128000, 1, 44100, 3, 1, 2000000, 30, 640, 480));
        }
    }

    @Test
    public void recorderOpensTheCameraAndRecordsToItsFile() throws Exception {
        File out = folder.newFile("clip.mp4");
        List<Integer> infos = new ArrayList<>();
        // The view writes through an open descriptor instead of a path; the stream is never closed
        // in the test, so the descriptor stays usable throughout.
        JMRecorderView recorder = new JMRecorderView(activity, new FileOutputStream(out).getFD(), false);
        recorder.setOnInfoListener((mr, what, extra) -> infos.add(what));
        // The window's part: the preview surface is ready.
        recorder.surfaceCreated(AppHost.find(recorder, SurfaceView.class).getHolder());
        // Exactly one info event is expected at this point: creating the surface reports the
        // camera surface before any recording starts.
        assertEquals(List.of(JMRecorderView.INFO_CAMERA_SURFACE_CREATED), infos);
        assertEquals(90, recorder.getCameraOrientation());

        recorder.start();
        assertTrue(recorder.isRecording());
        // The shadow's state confirms that the underlying MediaRecorder started, not just the
        // view's own recording flag.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder.mMediaRecorder).getState());
        recorder.stop();
        assertFalse(recorder.isRecording());

        // Reset takes a fresh descriptor; the next steps check that a reset issued while recording
        // leaves the view not recording.
        recorder.reset(new FileOutputStream(folder.newFile("clip2.mp4")).getFD());
        recorder.start();
        recorder.reset(new FileOutputStream(folder.newFile("clip3.mp4")).getFD());
        assertFalse(recorder.isRecording());
        recorder.release();
    }

    @Test
    public void recorderNRecordsToItsPath() throws Exception {
        String out = new File(folder.getRoot(), "clipN.mp4").getPath();
        // The N variant takes an output path, which is what lets the test compare the recorder's
        // output path with a string.
        JMRecorderViewN recorder = new JMRecorderViewN(activity, out, false);
        // prepare is called before any surface exists; the state check after the surface callback
        // shows the recorder is then prepared.
        recorder.prepare();
        MediaRecorder media = recorder.mMediaRecorder;
        SurfaceView preview = AppHost.find(recorder, SurfaceView.class);
        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        assertEquals(out, shadowOf(media).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(media).getState());

        recorder.start();
        assertTrue(recorder.isRecording());
        recorder.stop();
        assertFalse(recorder.isRecording());
        // After stop, the MediaRecorder is back in its initial state, so it has to be configured
        // again before another recording.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(media).getState());

        // The device's part: the recorder reports that the longest clip is recorded.
        List<Integer> infos = new ArrayList<>();
        recorder.setOnInfoListener((mr, what, extra) -> infos.add(what));
        // The shadow keeps the listener the view installed on its MediaRecorder; firing it checks
        // that the view forwards max-duration info to the listener set just above.
        shadowOf(media).getInfoListener().onInfo(media, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(List.of(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED), infos);

        // Paused and resumed: the surface goes and comes back, then a reset records anew.
        ((SurfaceHolder.Callback) preview).surfaceDestroyed(preview.getHolder());
        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        recorder.reset(out + ".2");
        // One child after the reset means a reset does not pile up preview views.
        assertEquals(1, recorder.getChildCount());
        // The preview is looked up again because after the reset a different SurfaceView may be in
        // place.
        preview = AppHost.find(recorder, SurfaceView.class);
        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        recorder.start();
        recorder.reset(out + ".3");
        assertFalse(recorder.isRecording());
        // The field is read again, so this checks whichever MediaRecorder the view holds after the
        // last reset.
        assertEquals(out + ".3", shadowOf(recorder.mMediaRecorder).getOutputPath());
    }
}
