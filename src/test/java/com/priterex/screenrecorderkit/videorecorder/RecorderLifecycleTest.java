/*
 * Tests the recorder's lifecycle on top of RecorderHost. They cover consent and microphone
 * requests during prepare, a full record, pause, resume and stop run with the encoder settings it
 * produces, and failures from a second start, a bad quality value, actions with nothing recording,
 * and discard. Each test builds a fresh recorder through newRecorder, answers any permission
 * prompt with AndroidSystem.answerRequest, and checks the callbacks collected in Calls.
 */
package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Display;

import androidhost.AndroidSystem;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderLifecycleTest extends RecorderHost
{
    @Test
    public void prepareAsksConsentOnceForQueuedCallersAndReusesItsToken() throws Exception
    {
        Calls second = new Calls();
        newRecorder().prepareRecording(calls);
        // Both prepares are queued before consent is answered; the second adds a waiter and opens
        // no second request.
        recorder.prepareRecording(second);

        Intent consent = AndroidSystem.answerRequest(activity, true);
        // The consent request is an activity of the system UI package.
        assertEquals("com.android.systemui", consent.getComponent().getPackageName());
        await("OnSuccess");
        // calls is both the state listener and the first action listener, so it hears OnPrepare as
        // well as its own OnSuccess; second hears only OnSuccess.
        assertEquals(Arrays.asList("OnPrepare", "OnSuccess"), calls.list());
        assertEquals(Arrays.asList("OnSuccess"), second.list());

        Calls third = new Calls();
        recorder.prepareRecording(third);
        // No request opens for the third prepare, so answerRequest returns null, yet the kept
        // consent still lets it succeed.
        assertNull(AndroidSystem.answerRequest(activity, true));
        assertEquals(Arrays.asList("OnSuccess"), third.list());
        // The earlier recording is flushed before the reused consent prepares again, never after.
        assertEquals(Arrays.asList("OnPrepare", "OnSuccess", "OnInvalid", "OnPrepare"), calls.list());
    }

    @Test
    public void consentAnsweredAfterTheActivityIsRecreatedReachesPrepare() throws Exception
    {
        newRecorder().prepareRecording(calls);
        // Idling lets the consent request start before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        player.recreate();

        // The request answered on the new activity still reaches the pending prepare, and no
        // second request is left afterwards.
        assertNotNull(AndroidSystem.answerRequest(player.get(), true));
        await("OnSuccess");
        assertNull(AndroidSystem.answerRequest(player.get(), true));
    }

    @Test
    public void prepareWithMicrophoneAsksForItFirst() throws Exception
    {
        settings.enableMicrophone = true;
        newRecorder().prepareRecording(calls);

        Intent permission = AndroidSystem.answerRequest(activity, true);
        // The first request is the runtime permission dialog for RECORD_AUDIO alone; the second,
        // answered below, is screen-capture consent.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(permission.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertNotNull(AndroidSystem.answerRequest(activity, true));
        await("OnSuccess");
    }

    @Test
    public void deniedConsentOrMicrophoneFailsPrepare() throws Exception
    {
        newRecorder().prepareRecording(calls);
        AndroidSystem.answerRequest(activity, false);
        await("OnFailure " + Error.PERMISSION_UNAVAILABLE + " Screen recording permission denied by the user");

        // settings is shared by both recorders, so the second recorder has the microphone on and
        // its first request is the microphone dialog.
        settings.enableMicrophone = true;
        newRecorder().prepareRecording(calls);
        AndroidSystem.answerRequest(activity, false);
        await("OnFailure " + Error.PERMISSION_UNAVAILABLE + " Micorphone permission is not available.");
        // Neither denial ever reaches the prepared state.
        assertFalse(calls.list().contains("OnPrepare"));
    }

    @Test
    public void recordsPausesResumesAndStopsFromTheProfile() throws Exception
    {
        // RECORD_AUDIO is granted in advance, so the only request left is screen-capture consent.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        settings.enableMicrophone = true;
        settings.videoQuality = VideoQualityType.QUALITY_720P.ordinal();
        settings.customBitrateFactor = 0.5f;
        newRecorder().prepareRecording(calls);
        AndroidSystem.answerRequest(activity, true);
        await("OnPrepare");
        recorder.startRecording(calls);
        await("OnRecord");

        // Recording runs in ScreenRecordingService as a started service that shows a foreground
        // notification.
        assertEquals(ScreenRecordingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(recorder.isRecording());
        boolean mirrored = false;
        for (Display display : ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplays())
        {
            // A display named "Screen Recording" shows that the screen is mirrored to the encoder.
            mirrored |= display.getName().equals("Screen Recording");
        }
        assertTrue(mirrored);

        recorder.pauseRecording(calls);
        recorder.resumeRecording(calls);
        String path = stop();
        List<String> heard = calls.list();
        // Each action's OnSuccess follows its state callback, resume reports OnRecord again, and
        // OnAvailable with the file path comes last.
        assertEquals(Arrays.asList("OnPrepare", "OnSuccess", "OnRecord", "OnSuccess", "OnPause", "OnSuccess",
                "OnRecord", "OnSuccess", "OnStop", "OnSuccess", "OnAvailable " + path), heard);

        // The encoder's file tells the settings: 720p in portrait at half the 720p bit-rate range.
        String content = new String(Files.readAllBytes(new File(path).toPath()));
        assertTrue(content, content.startsWith("video 720x1280 30fps 2500000bps"));
        // With prioritiseAppAudio left false, the microphone records from VOICE_RECOGNITION.
        assertTrue(content, content.contains("audio source " + MediaRecorder.AudioSource.VOICE_RECOGNITION));
        // The file is written to the app's cache folder and named with an .mp4 extension.
        assertTrue(path.startsWith(Helper.getRecordingsFolder(activity, false) + "/") && path.endsWith(".mp4"));
        awaitServiceEnded();
    }

    @Test
    public void startPreparesFirstAndRefusesASecondStart() throws Exception
    {
        record();
        // A start without prepare prepares first: OnPrepare and OnRecord come before start's
        // single OnSuccess, and the implicit prepare gets no OnSuccess of its own.
        assertEquals(Arrays.asList("OnPrepare", "OnRecord", "OnSuccess"), calls.list());

        recorder.startRecording(calls);
        // A second start fails to its own listener first, then reports the same code to the error
        // listener.
        assertEquals("OnFailure " + Error.RECORDING_IN_PROGRESS + " Already recording in progress", calls.list().get(3));
        assertEquals("OnError " + Error.RECORDING_IN_PROGRESS + " Already recording in progress", calls.list().get(4));
    }

    @Test
    public void failedSetupReachesStartAndErrorListeners() throws Exception
    {
        // values().length is 4, one past the last ordinal, so looking up the quality throws, and
        // the JDK message "Index 4 out of bounds for length 4" becomes the description under
        // Error.UNKNOWN.
        settings.videoQuality = VideoQualityType.values().length;
        newRecorder().startRecording(calls);
        AndroidSystem.answerRequest(activity, true);
        await("OnError " + Error.UNKNOWN + " Index 4 out of bounds for length 4");
        assertTrue(calls.list().contains("OnFailure " + Error.UNKNOWN + " Index 4 out of bounds for length 4"));
        assertFalse(recorder.isRecording());
        // The service still stops itself after the failed setup.
        awaitServiceEnded();
    }

    @Test
    public void actionsWithNothingRecordingReportNoActiveRecording() throws Exception
    {
        newRecorder().pauseRecording(calls);
        recorder.resumeRecording(calls);
        recorder.stopRecording(calls);
        recorder.discardRecording(calls);
        String failure = "OnFailure " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No recording in progress";
        // Trace: pause and resume each fail; stop first reports OnStop, then OnFailure and
        // OnError; discard fails. Only stop reaches the error listener.
        assertEquals(Arrays.asList(failure, failure, "OnStop", failure,
                "OnError " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No recording in progress", failure), calls.list());
    }

    @Test
    public void discardWhileRecordingDeletesTheFile() throws Exception
    {
        record();
        recorder.discardRecording(calls);
        await("OnInvalid");
        // After the Invalid state, the discard's own OnSuccess is the last callback heard.
        assertEquals("OnSuccess", calls.list().get(calls.list().size() - 1));
        // No .mp4 file is left in the cache folder where it was being written.
        assertEquals(0, new File(Helper.getRecordingsFolder(activity, false)).listFiles((dir, name) -> name.endsWith(".mp4")).length);
        assertFalse(recorder.isRecording());
        awaitServiceEnded();
    }
}
