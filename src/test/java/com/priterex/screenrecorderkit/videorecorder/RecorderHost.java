package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertTrue;

import androidx.core.content.FileProvider;

import androidhost.AndroidSystem;

import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unity's activity with the device's video hardware and the recording service connected, and a
 * recorder made as a Unity script makes it, its listeners recording into calls.
 */
abstract class RecorderHost
{
    UnityPlayerActivity activity;
    ScreenRecordingService service;
    VideoRecorderSettings settings = new VideoRecorderSettings();
    VideoRecorder recorder;
    final Calls calls = new Calls();

    @Before
    public void setUpHost()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AndroidSystem.installVideoHardware();
        service = AndroidSystem.connectRecordingService();
        // FileProvider keeps each authority's folders for the process; each test has a new cache folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    VideoRecorder newRecorder()
    {
        // The singleton outlives a test in Robolectric's sandbox; a Unity process starts without one.
        ReflectionHelpers.setStaticField(VideoRecorder.class, "INSTANCE", null);
        recorder = VideoRecorder.getInstance(activity, settings);
        recorder.setStateChangeListener(calls);
        recorder.setAvailabilityListener(calls);
        recorder.setOnErrorListener(calls);
        return recorder;
    }

    void await(String heard) throws InterruptedException
    {
        assertTrue(heard + " in " + calls.list(), AndroidSystem.runUntil(() -> calls.list().contains(heard)));
    }

    /** Prepares with the consent granted and starts recording. */
    void record() throws InterruptedException
    {
        newRecorder().startRecording(calls);
        AndroidSystem.answerRequest(activity, true);
        await("OnRecord");
    }

    /** Stops and returns the recording's path, as the availability listener heard it. */
    String stop() throws InterruptedException
    {
        recorder.stopRecording(calls);
        assertTrue(AndroidSystem.runUntil(() -> recorder.isRecordingAvailable()));
        for (String each : calls.list())
        {
            if (each.startsWith("OnAvailable "))
            {
                return each.substring("OnAvailable ".length());
            }
        }
        return null;
    }
}
