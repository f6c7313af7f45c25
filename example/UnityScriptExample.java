/*
 * Runs a Unity script's sequence against both plug-ins inside Robolectric. It brings up Unity's
 * player activity, attaches the flashlight fragment, toggles it twice and asks its status. It then
 * prepares, starts, pauses, resumes and stops a screen recording, and saves, opens, shares and
 * flushes it. Every listener is a Printer, so the output is the ordered trail of callbacks.
 * AndroidSystem.runUntil waits wherever a step finishes later, and the started intents are printed
 * to show what open and share launched.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;

import androidhost.AndroidSystem;

import com.priterex.screenrecorderkit.videorecorder.VideoRecorder;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderErrorListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecordingAvailabilityListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;
import com.unity3d.player.UnityPlayerActivity;

import elrolio.com.audioPlugin.FlashLightPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.InputStream;

/**
 * The start: plays a Unity script's part against the plug-in, with Robolectric as the Android host
 * and the stand-ins of stubs/ for Unity and the device. Run it with
 * mvn -q test -Dtest=UnityScriptExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample
{
    @Test
    public void run() throws Exception
    {
        // setup() takes the activity through create, start and resume, so its fragment manager and
        // system services are ready before either plug-in touches them.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // Torch: each message that Unity receives is printed by UnityPlayer.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        FlashLightPlugin._initiateFragment();
        // Runs what is queued on the main looper so the plug-in's fragment is attached before
        // findFragmentById looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        FlashLightPlugin torch = (FlashLightPlugin) activity.getFragmentManager().findFragmentById(10101010);
        torch._setUnityGameObjectNameAndMethodName("Torch", "OnTorch");
        torch.toggleFlashlight();
        torch.toggleFlashlight();
        torch.checkFlashlightStatus();

        // Recorder
        AndroidSystem.installVideoHardware();
        AndroidSystem.connectRecordingService();
        AndroidSystem.registerGallery();
        VideoRecorderSettings settings = new VideoRecorderSettings();
        settings.enableMicrophone = true;
        // videoQuality holds the enum's ordinal, so QUALITY_720P is stored as 1.
        settings.videoQuality = VideoQualityType.QUALITY_720P.ordinal();
        // With 720p, this factor is what RecorderLifecycleTest expects to produce 2500000 bps in
        // the encoder's file.
        settings.customBitrateFactor = 0.5f;
        // The recorder is a singleton kept in VideoRecorder.INSTANCE, so later getInstance calls
        // in this process return this same object.
        VideoRecorder recorder = VideoRecorder.getInstance(activity, settings);
        // One Printer serves as state, availability and error listener, so all three kinds of
        // event print under "recorder".
        Printer recorderEvents = new Printer("recorder");
        recorder.setStateChangeListener(recorderEvents);
        recorder.setAvailabilityListener(recorderEvents);
        recorder.setOnErrorListener(recorderEvents);

        Printer prepare = new Printer("prepare");
        recorder.prepareRecording(prepare);
        // With the microphone enabled, prepare first asks for RECORD_AUDIO and then for
        // screen-capture consent, so two grants are needed.
        AndroidSystem.answerRequest(activity, true);
        AndroidSystem.answerRequest(activity, true);
        // Waits until the prepare listener has heard either outcome; heard is written by the
        // callback and polled here.
        AndroidSystem.runUntil(() -> prepare.heard != null);

        Printer start = new Printer("start");
        recorder.startRecording(start);
        AndroidSystem.runUntil(() -> start.heard != null);
        recorder.pauseRecording(new Printer("pause"));
        recorder.resumeRecording(new Printer("resume"));
        recorder.stopRecording(new Printer("stop"));
        // Pause, resume and stop are issued without waiting; only availability of the stopped file
        // is awaited before it is used.
        AndroidSystem.runUntil(recorder::isRecordingAvailable);

        Printer save = new Printer("save")
        {
            @Override
            public void OnSaveSuccess(String path)
            {
                super.OnSaveSuccess(path);
                try (InputStream copy = activity.getContentResolver().openInputStream(Uri.parse("content://media" + path)))
                {
                    System.out.println("save: gallery copy holds " + copy.readAllBytes().length + " bytes");
                }
                catch (Exception e)
                {
                    // OnSaveSuccess declares no checked exceptions, so a failed read is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
        recorder.saveRecording("clip", save);
        // Open starts a viewer activity; the shadow hands back started intents in order, so the
        // next one is the viewer's.
        recorder.openRecording(new Printer("open"));
        printStarted(shadowOf(activity).getNextStartedActivity());
        recorder.shareRecording("Look at this", "My clip", new Printer("share"));
        // Share starts a chooser, and the ACTION_SEND intent it wraps is printed too, with its
        // stream, text and subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        printStarted(chooser);
        printStarted(chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        recorder.flush();
        // After flush no recording remains, so this save ends in OnSaveFailed with
        // ACTIVE_RECORDING_UNAVAILABLE.
        recorder.saveRecording("clip", new Printer("save after flush"));
    }

    private static void printStarted(Intent intent)
    {
        // Prints the intent together with its data URI and its extras bundle.
        System.out.println("started: " + intent + " data=" + intent.getData() + " " + intent.getExtras());
    }

    /** Prints each callback it hears, under the name of the call that it listens to. */
    private static class Printer implements IActionCompleteListener, ISaveRecordingListener, IRecorderStateChangeListener,
            IRecordingAvailabilityListener, IRecorderErrorListener
    {
        private final String name;
        /**
         * Last line printed; volatile so a write from a callback thread is seen by the runUntil
         * conditions that poll it.
         */
        volatile String heard;

        Printer(String name) { this.name = name; }

        private void print(String line)
        {
            heard = line;
            System.out.println(name + ": " + line);
        }

        public void OnSuccess() { print("OnSuccess"); }
        public void OnFailure(String code, String description) { print("OnFailure " + code + " (" + description + ")"); }
        public void OnSaveSuccess(String path) { print("OnSaveSuccess " + path); }
        public void OnSaveFailed(String code, String description) { print("OnSaveFailed " + code + " (" + description + ")"); }
        public void OnPrepare() { print("OnPrepare"); }
        public void OnRecord() { print("OnRecord"); }
        public void OnStop() { print("OnStop"); }
        public void OnPause() { print("OnPause"); }
        public void OnInvalid() { print("OnInvalid"); }
        /**
         * The file's size is read when the event arrives; File.length gives 0 for a file that does
         * not exist.
         */
        public void OnAvailable(String path) { print("OnAvailable " + path + " (" + new File(path).length() + " bytes)"); }
        public void OnError(String code, String description) { print("OnError " + code + " (" + description + ")"); }
    }
}
