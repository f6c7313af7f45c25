/*
 * Records the device screen into an MP4 file by pairing a MediaProjection with a MediaRecorder
 * through a VirtualDisplay, as a foreground service. A bound client calls setListeners, then
 * startRecording, which builds the recording profile, projection, recorder and display on a worker
 * thread and starts recording. Pause and resume act directly on the recorder; stopRecording
 * finalises the file on another thread and reports its path, while discardRecording stops and
 * deletes it. Every ending path goes through cleanup, which releases the recorder, display and
 * projection, tells the task-status listener, and stops the service. These fields are shared
 * between worker threads and main-looper callbacks.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.IOException;

public class ScreenRecordingService extends Service {

    private final String TAG = "ScreenRecordingService";
    private ScreenRecordingServiceBinder mBinder;
    private IVideoRecorderListener mRecordingListener;
    private IServiceTaskStatusListener mServiceTaskStatusListener;

    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private String mRecordingPath;
    private String mRecordingNotificationMessage;

    private final String NOTIFICATION_CHANNEL_ID =  "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
    private final int FOREGROUND_SERVICE_ID = 1;
    /**
     * False from the start of each startRecording call until the recorder's start() returns;
     * onRecordingFailed reads it to decide whether the recorder needs stopping.
     */
    boolean recordingStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new ScreenRecordingServiceBinder(this);

        // Below Q the service is not promoted to the foreground here; on Q and later it runs with
        // the media projection type, which the projection requested in setupMediaProjection relies
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_SERVICE_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding service now...");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    /**
     * Either listener may be null; every callback site checks before calling.
     */
    public void setListeners(IVideoRecorderListener recordingListener, IServiceTaskStatusListener serviceTaskStatusListener){
        this.mRecordingListener = recordingListener;
        this.mServiceTaskStatusListener = serviceTaskStatusListener;
    }

    /**
     * Returns at once; the work runs on a new thread, and the outcome reaches the caller only
     * through the listeners.
     */
    public void startRecording(int resultCode, VideoRecorderSettings settings, Intent captureIntent, String filePath) {
        recordingStarted = false;
        final ScreenRecordingService service = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // settings.videoQuality is used as an index into the enum's values, so an
                    // out-of-range number throws here and is reported as a start failure by the
                    // catch below.
                    RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(service, VideoQualityType.values()[settings.videoQuality], settings.customBitrateFactor);
                    setupMediaProjection(resultCode, captureIntent);
                    // The recorder must be prepared before the display is created, because the
                    // display draws into the recorder's input surface.
                    setupMediaRecorder(recorderProfile, filePath, settings.enableMicrophone, settings.prioritiseAppAudio);
                    setupVirtualDisplay(recorderProfile.width, recorderProfile.height, Helper.getDensityDpi(service));
                    startRecording();
                    if (mServiceTaskStatusListener != null)
                    {
                        mServiceTaskStatusListener.onServiceTaskStarted();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception : " + e);
                    if (mRecordingListener != null) mRecordingListener.onStartRecordingFailed(Error.UNKNOWN, e.getMessage());
                    cleanup();
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * The main-looper handler makes the projection's onStop callback, and so its cleanup, run on
     * the main thread.
     */
    private void setupMediaProjection(int resultCode, Intent data) {
        mMediaProjectionCallback = new MediaProjectionCallback();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * MediaRecorder needs sources set before the output format, and encoder, size and rate
     * settings after it, all before prepare; the steps below keep that order.
     */
    private void setupMediaRecorder(RecorderProfile recorderProfile, String filePath, boolean enableMic, boolean prioritiseAppAudio) throws IOException {
        Log.d(TAG, "Setup media recorder");
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
                // Hitting the maximum duration ends the recording the same way as a normal stop,
                // including the path report.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
                onRecordingFailed(Error.UNKNOWN, "Error while recording!");
            }
        });

        Helper.makePathValid(filePath);
        mRecordingPath = filePath;
        mMediaRecorder.setOutputFile(filePath);

        if(enableMic){
            // prioritiseAppAudio chooses the CAMCORDER source; otherwise VOICE_RECOGNITION is
            // used.
            mMediaRecorder.setAudioSource(prioritiseAppAudio ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.VOICE_RECOGNITION);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // A failure to set 30 fps is only logged; the profile's rate set just before prepare is
        // the value that takes effect.
        try{
            mMediaRecorder.setVideoFrameRate(30);
        }
        catch (Exception exception){
            exception.printStackTrace();
            System.out.println("Exception while setting framerate : " + exception);
        }
        mMediaRecorder.setVideoSize(recorderProfile.width, recorderProfile.height);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioChannels(2);
        if(enableMic){
            mMediaRecorder.setAudioEncodingBitRate(128000);
            mMediaRecorder.setAudioSamplingRate(96000);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setVideoEncodingBitRate(recorderProfile.videoBitRate);
        mMediaRecorder.setVideoFrameRate(recorderProfile.videoFrameRate);
        mMediaRecorder.prepare();
    }

    /**
     * Width and height come from the same profile as the recorder's video size, so captured frames
     * fill the encoded frame.
     */
    private void setupVirtualDisplay(int width, int height, int density){
        Log.d(TAG, "Setup virtual display");
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording",
                width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                mMediaRecorder.getSurface(), null, null);
    }

    private void startRecording(){
        Log.d(TAG, "Start recording");
        // If start() throws, recordingStarted stays false and the failure is reported by the
        // caller's catch block.
        mMediaRecorder.start();
        recordingStarted = true;
        if(mRecordingListener != null) mRecordingListener.onStartRecordingSuccess();
    }

    /**
     * Runs on the caller's thread against the current recorder, so it only makes sense between a
     * successful start and cleanup.
     */
    public void pauseRecording(){
        mMediaRecorder.pause();
        if(mRecordingListener != null) mRecordingListener.onPauseRecordingSuccess();
    }

    public void resumeRecording() {
        mMediaRecorder.resume();
        if(mRecordingListener != null) mRecordingListener.onResumeRecordingSuccess();
    }

    public void stopRecording() {
        Log.d(TAG, "Stop recording");
        // Stopping runs on a new thread; the listener gets the success first and then the file
        // path, before cleanup releases everything.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                stopRecordingInternal();
                if(mRecordingListener != null){
                    mRecordingListener.onStopRecordingSuccess();
                    mRecordingListener.onRecordingAvailable(mRecordingPath);
                }
                cleanup();
            }
        };

        new Thread(runnable).start();
    }

    /**
     * The file is deleted, then the recorder, display and projection are released and the service
     * stops.
     */
    public void discardRecording(){
        // Stopping first finalises the recorder so the file is closed before flush deletes it.
        stopRecordingInternal();
        flush();
        if(mRecordingListener != null){
            mRecordingListener.onDiscardRecordingSuccess();
        }
        cleanup();
    }

    public void flush(){
        // Nothing to delete if no recorder was ever set up with a path.
        if(mRecordingPath == null) return;
        File file = new File(mRecordingPath);
        // With an external root of /storage/emulated/0, a path like
        // /storage/emulated/0/Movies/clip.mp4 is removed through the MediaStore helper, while a
        // path in app-private storage is deleted directly if it exists.
        if (mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
            Helper.deleteFileFromMediaStore(this, file);
        else if (file.exists())
            file.delete();
    }

    private void stopRecordingInternal(){
        if (mMediaRecorder != null){
            // Exceptions from stop() are only printed, so callers always continue on to cleanup or
            // deletion.
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onRecordingFailed(String errorCode, String errorMessage){
        // The recorder is stopped only if it actually started.
        if(recordingStarted) stopRecordingInternal();
        if(mRecordingListener != null) mRecordingListener.onRecordingFailed(errorCode, errorMessage);
        cleanup();
    }

    /**
     * Can run more than once; later runs find the recorder null and skip releasing, but still
     * notify the task-status listener and stop the service.
     */
    private void cleanup() {
        Log.d(TAG, "Screen recording cleanup");
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            // The display and projection are released only inside the recorder check, so they are
            // reached only on a run that still holds a recorder.
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null) {
                // Unregistering before stop() keeps this cleanup's own projection stop from
                // re-entering cleanup through MediaProjectionCallback.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }
        if(mServiceTaskStatusListener != null) mServiceTaskStatusListener.onServiceTaskEnded();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }


    private Notification createNotification() {
        int iconId;
        // Minimum importance keeps the notification low-key, and private lockscreen visibility
        // hides its content on the lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            // The small icon is looked up by name among raw resources of the host package;
            // getIdentifier gives 0 if no such resource exists.
            iconId = getResources().getIdentifier("replaykit_service_icon", "raw", getPackageName());
            Log.d("Icon id : ", "" + iconId);
            return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconId)
                    .setContentTitle(mRecordingNotificationMessage).build();
        }
        // Without a NotificationManager no channel or notification can be built, and null is
        // returned.
        return null;
    }

    /**
     * Runs when the projection ends outside this service's own cleanup, so the recording is torn
     * down and the service stops.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d(TAG, "Media recorder stopped");
            cleanup();
        }
    }
}
