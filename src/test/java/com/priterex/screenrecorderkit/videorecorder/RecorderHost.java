package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.core.content.FileProvider;

import androidhost.AndroidSystem;

import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unity's activity with the device's video hardware and the recording service connected, and a
 * recorder made as a Unity script makes it, its listeners recording into calls.
 */
abstract class RecorderHost
{
    ActivityController<UnityPlayerActivity> player;
    UnityPlayerActivity activity;
    ScreenRecordingService service;
    VideoRecorderSettings settings = new VideoRecorderSettings();
    VideoRecorder recorder;
    final Calls calls = new Calls();

    @Before
    public void setUpHost()
    {
        // setup() runs create, start and resume. The controller is kept so a test can recreate the
        // activity.
        player = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = player.get();
        AndroidSystem.installVideoHardware();
        // Hardware and service must be in place before any recorder is made. The returned service
        // is kept for awaitServiceEnded.
        service = AndroidSystem.connectRecordingService();
        // FileProvider keeps each authority's folders for the process; each test has a new cache folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    VideoRecorder newRecorder()
    {
        // The singleton outlives a test in Robolectric's sandbox; a Unity process starts without one.
        ReflectionHelpers.setStaticField(VideoRecorder.class, "INSTANCE", null);
        // The fresh instance reads the settings as they are now, so change settings before calling
        // newRecorder.
        recorder = VideoRecorder.getInstance(activity, settings);
        // One Calls object takes every listener role, so the order across roles shows in a single
        // list.
        recorder.setStateChangeListener(calls);
        recorder.setAvailabilityListener(calls);
        recorder.setOnErrorListener(calls);
        return recorder;
    }

    void await(String heard) throws InterruptedException
    {
        // runUntil returns false if the condition never holds; the message then lists everything
        // heard.
        assertTrue(heard + " in " + calls.list(), AndroidSystem.runUntil(() -> calls.list().contains(heard)));
    }

    /** The recording service stops itself and the controller unbinds from it. */
    void awaitServiceEnded() throws InterruptedException
    {
        // The service must have stopped itself and exactly one connection must have been unbound.
        assertTrue(AndroidSystem.runUntil(() -> shadowOf(service).isStoppedBySelf()
                && shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() == 1));
    }

    /** Prepares with the consent granted and starts recording. */
    void record() throws InterruptedException
    {
        // Start with no prior prepare makes the recorder prepare itself. With the microphone off,
        // the only request is the consent.
        newRecorder().startRecording(calls);
        AndroidSystem.answerRequest(activity, true);
        await("OnRecord");
    }

    /** Stops and returns the recording's path, as the availability listener heard it. */
    String stop() throws InterruptedException
    {
        recorder.stopRecording(calls);
        String[] path = new String[1];
        // Each pass rescans the whole list; the last OnAvailable heard wins.
        assertTrue(AndroidSystem.runUntil(() -> {
            for (String each : calls.list())
            {
                if (each.startsWith("OnAvailable "))
                {
                    path[0] = each.substring("OnAvailable ".length());
                }
            }
            return path[0] != null;
        }));
        return path[0];
    }
}
