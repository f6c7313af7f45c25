/*
 * Wraps a screen-recording controller behind one shared object that tracks a RecorderState, runs
 * the permission flow and forwards each recording action to ScreenRecorderController. Preparing
 * asks for the microphone permission first when the settings enable it, then for screen-capture
 * consent, whose Intent is stored and handed to the controller on start. The controller answers
 * every action through the IVideoRecorderListener callbacks below; these move the state, call the
 * listener stored for that action and send failures on to the global error listener. Once the
 * controller reports a file path, that path drives opening, saving to the gallery and sharing,
 * until flush clears it.
 */
package com.priterex.screenrecorderkit.videorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderState;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderErrorListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecordingAvailabilityListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorder;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.internal.MediaProjectionUtility;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderController;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderPermissionFragment;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Serves as both the public recorder API and the controller's listener, so requests go out through
 * screenRecorderController and results come back into the callback region of this class.
 */
public class VideoRecorder implements IScreenRecorder, IVideoRecorderListener {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    static private VideoRecorder INSTANCE = null;
    static private String TAG = VideoRecorder.class.getSimpleName();

    private Context mContext;
    private VideoRecorderSettings mSettings;
    private ScreenRecorderController screenRecorderController;
    /**
     * Callers waiting on one pending prepare; only the first entry starts the permission flow, and
     * all entries are answered together and then removed.
     */
    private ArrayList<IActionCompleteListener> prepareListeners = new ArrayList<IActionCompleteListener>();
    /**
     * File path reported by the controller for the finished recording; null means nothing to open,
     * save or share.
     */
    private String mRecordingPath;
    /**
     * Screen-capture consent result, reused on later prepares when its token is still valid and
     * passed to the controller on each start.
     */
    private Intent screenRecordingPermissionIntentData;

    // state and callback listeners
    private RecorderState mState = RecorderState.Invalid;
    private IRecorderStateChangeListener mStateChangeListener;
    private IRecordingAvailabilityListener mAvailabilityListener;
    private IRecorderErrorListener mErrorListener;

    /**
     * One slot per action: a new call replaces the earlier listener, so a controller callback
     * reaches only the most recent caller of that action.
     */
    private IActionCompleteListener mStartListener;
    private IActionCompleteListener mPauseListener;
    private IActionCompleteListener mResumeListener;
    private IActionCompleteListener mStopListener;
    private IActionCompleteListener mDiscardListener;

    private VideoRecorder(Context context, VideoRecorderSettings settings) {

        mContext = context;
        mSettings = settings;
        // The controller receives this object as its listener, which is how the on...Success and
        // on...Failed methods below get called.
        screenRecorderController = new ScreenRecorderController(mContext, settings, this);
    }

    /**
     * Later calls return the first instance and ignore the context and settings they pass.
     */
    static public VideoRecorder getInstance(Context context, VideoRecorderSettings settings) {

        if(INSTANCE == null) {

            INSTANCE = new VideoRecorder(context, settings);
        }

        return INSTANCE;
    }

    @Override
    public boolean canRecord() {

        // Returns true unconditionally, so the availability check in prepareRecording passes.
        return true;
    }

    @Override
    public void prepareRecording(IActionCompleteListener listener) {
        if(!canRecord()){

            listener.OnFailure(Error.API_UNAVAILABLE, "Recording api not available");
            return;
        }

        // Preparing is refused only in Record or Pause; Invalid, Stop and Prepare may prepare
        // again.
        if(isRecordingOrPaused()) {

            listener.OnFailure(Error.RECORDING_IN_PROGRESS, "Already recording in process. Stop the current recording to prepare another.");
            return;
        }

        prepareRecordingInternal(listener);
    }

    private void prepareRecordingInternal(IActionCompleteListener listener) {

        // Example: two prepare calls arrive before consent is answered; the first makes the size 1
        // and starts the flow, the second makes it 2 and only waits, and both get the same
        // outcome.
        prepareListeners.add(listener);
        if(prepareListeners.size() == 1){

            final boolean isMicEnabled = mSettings.enableMicrophone;

            // Ask mic permission if required
            ArrayList<String> permissions = getRequiredPermissions(isMicEnabled);

            // Flush any previous recording data before the permission flow, which can set Prepare
            // at once when the consent token is reused.
            flush();

            // The list is empty when the microphone is disabled; screen-capture consent is
            // requested only inside onPermissionGrant.
            PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback() {
                @Override
                public void onPermissionGrant() {

                    requestScreenRecordingPermissionFragmentIfRequired(new IScreenRecorderPermissionRequestCallback() {
                        @Override
                        public void onScreenRecordingPermissionGranted(Intent intentData) {

                            screenRecordingPermissionIntentData = intentData;
                            // State becomes Prepare before the waiting listeners run, so a
                            // listener that checks the state already sees it.
                            setState(RecorderState.Prepare);
                            notifyPrepareRecordingListeners(null, null);
                        }

                        @Override
                        public void onScreenRecordingPermissionDenied(String errorCode, String errorDescription) {

                            // On denial the state stays Invalid as set by the earlier flush.
                            notifyPrepareRecordingListeners(Error.PERMISSION_UNAVAILABLE, errorDescription);
                        }
                    });
                }

                @Override
                public void onPermissionDeny() {

                    // Gives the microphone message only if RECORD_AUDIO is still missing;
                    // otherwise the message is "Unknown".
                    String message = getPermissionDeniedForRecordingMessage(isMicEnabled);
                    notifyPrepareRecordingListeners(Error.PERMISSION_UNAVAILABLE, message);
                }
            });
        }
    }

    @Override
    public void startRecording(final IActionCompleteListener listener) {

        // Stored before the checks so that onStartRecordingFailed can report the failure to this
        // caller.
        mStartListener = listener;
        if(isRecordingOrPaused()) {

            Log.d(TAG, "Already recording in progress!");
            // Going through the failure callback means the caller gets OnFailure and the error
            // listener gets OnError as well.
            onStartRecordingFailed(Error.RECORDING_IN_PROGRESS, "Already recording in progress");
            return;
        }

        // From Invalid or Stop, a prepare runs first and the controller start happens inside its
        // success callback; a prepare failure goes only to the caller, not to the error listener.
        if(mState != RecorderState.Prepare){

            prepareRecording(new IActionCompleteListener() {
                @Override
                public void OnSuccess() {
                    screenRecorderController.startRecording(screenRecordingPermissionIntentData);
                }

                @Override
                public void OnFailure(String code, String description) {

                    listener.OnFailure(code, description);
                }
            });
        }
        else{

            // Already prepared, so the stored consent Intent is used without asking again.
            screenRecorderController.startRecording(screenRecordingPermissionIntentData);
        }
    }

    private void notifyPrepareRecordingListeners(String errorCode, String errorDescription) {

        Log.d(TAG, "Notifying prepare recording listeners..." + errorCode);
        if(prepareListeners.size() > 0) {

            for(IActionCompleteListener each : prepareListeners) {

                // A null or empty code is treated as success, and every waiting listener gets
                // OnSuccess.
                if(errorCode == null || errorCode == "") {
                    
                    each.OnSuccess();
                }
                else {

                    each.OnFailure(errorCode, errorDescription);
                }
            }
        }
        
        // Cleared after the loop, so the next prepareRecording caller is first again and starts a
        // new permission flow.
        prepareListeners.clear();
    }

    @Override
    public void stopRecording(IActionCompleteListener listener) {

        // Stored before the check so onStopRecordingFailed can report to it.
        mStopListener = listener;
        if(!isRecordingOrPaused()) {

            // Example: stopping while Invalid moves the state to Stop, calls the caller's
            // OnFailure and also the error listener's OnError.
            onStopRecordingFailed(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }

        if(screenRecorderController != null) {

            screenRecorderController.stopRecording();
        }
    }

    @Override
    public boolean isRecording() {
        return mState == RecorderState.Record;
    }

    public boolean isRecordingOrPaused() {
        return isRecording() || mState == RecorderState.Pause;
    }

    @Override
    public void pauseRecording(IActionCompleteListener listener) {

        mPauseListener = listener;
        if(!isRecordingOrPaused()) {

            // Unlike start and stop, this failure goes straight to the caller, with no state
            // change and no error listener call.
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }

        // Also reached in Pause; the outcome returns through onPauseRecordingSuccess or
        // onPauseRecordingFailed.
        screenRecorderController.pauseRecording();
    }

    @Override
    public void resumeRecording(IActionCompleteListener listener) {

        mResumeListener = listener;
        if(!isRecordingOrPaused()) {

            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }

        // Also reached in Record; the outcome returns through the resume callbacks.
        screenRecorderController.resumeRecording();
    }

    @Override
    public void discardRecording(IActionCompleteListener listener) {
        if(!isRecordingOrPaused()){

            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }

        if(screenRecorderController != null) {

            // The discard listener is stored only after the checks pass, so the early failure
            // above leaves the previous one in place.
            mDiscardListener = listener;
            screenRecorderController.discardRecording();
        }
    }

    @Override
    public void saveRecording(String fileName, final ISaveRecordingListener listener) {

        saveRecordingToGallery(fileName, listener);
    }

    @Override
    public void setAvailabilityListener(IRecordingAvailabilityListener listener) {
        mAvailabilityListener = listener;
    }

    @Override
    public void setStateChangeListener(IRecorderStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    @Override
    public void setOnErrorListener(IRecorderErrorListener listener) {

        mErrorListener = listener;
    }

    /**
     * True from onRecordingAvailable until flush clears the path.
     */
    public boolean isRecordingAvailable() {
        return mRecordingPath != null;
    }

    @Override
    public void openRecording(IActionCompleteListener listener) {

        if(mRecordingPath == null) {

            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No active recording available");
            return;
        }

        File videoFile = new File(mRecordingPath);
        // The file is exposed through a FileProvider content URI, and the read-grant flag lets the
        // viewing app open it.
        Uri fileUri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthorityName(mContext), videoFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "video/mp4");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);

        // The activity launch runs on the UI thread; mContext must be an Activity for the cast,
        // and OnSuccess follows once startActivity returns.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mContext.startActivity(intent);
                listener.OnSuccess();
            }
        };
        ((Activity)mContext).runOnUiThread(runnable);
    }

    @Override
    public void flush() {

        // Clears controller data and the stored path; the state listener hears OnInvalid only if
        // the state was something else.
        screenRecorderController.flush();
        mRecordingPath = null;

        setState(RecorderState.Invalid);
    }

    private void requestScreenRecordingPermissionFragmentIfRequired(IScreenRecorderPermissionRequestCallback listener) {

        // Reuse needs both a stored Intent and a reusable token; clones are passed so the utility
        // and the listener never receive the stored object itself.
        if(screenRecordingPermissionIntentData != null && MediaProjectionUtility.isTokenReusable(mContext, (Intent)screenRecordingPermissionIntentData.clone())) {

            // Reuse the intent
            Log.d("ReplayKitManager", "Permission token already exists!");
            if(listener != null) {

                listener.onScreenRecordingPermissionGranted((Intent)screenRecordingPermissionIntentData.clone());
            }
        }
        else {
                                    
            // Get the permission
            Log.d("ReplayKitManager", "Requesting screen recording permission!");
            // Otherwise a consent fragment is attached to the activity, and its answer arrives
            // later through the same callback.
            ScreenRecorderPermissionFragment.requestScreenRecordingPermissionFragment((Activity)mContext, listener);
        }
    }

    private void saveRecordingToGallery(String fileName, final ISaveRecordingListener listener) {

        if (mRecordingPath == null || mRecordingPath.equals("")) {

            listener.OnSaveFailed(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording available to save");
            return;
        }

        if(fileName == null || fileName.equals("")) {

            // An empty or null name becomes the current time in milliseconds as digits.
            fileName = "" + System.currentTimeMillis();
        }

        final String updatedFileName = fileName;

        // From Android Q the copy goes through MediaStore and needs no storage permission; older
        // versions ask for WRITE_EXTERNAL_STORAGE and copy to a folder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();

            values.put(MediaStore.Video.Media.TITLE, updatedFileName);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, updatedFileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // IS_PENDING 1 keeps the new gallery entry hidden from other apps while the bytes are
            // copied. A failed copy's entry is deleted; the finally block then sets IS_PENDING 0.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            // Stored under Movies/ plus the app name; this branch adds no ".mp4" to the display
            // name, while the older branch appends it.
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + Helper.getApplicationName(mContext));

            ContentResolver resolver = mContext.getContentResolver();
            Uri contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // Inserting creates the pending gallery row whose URI receives the bytes below.
            Uri targetVideoUri = resolver.insert(contentUri, values);
            ParcelFileDescriptor fd;

            try {

                File existingVideoFile = new File(mRecordingPath);
                FileInputStream inputStream = new FileInputStream(existingVideoFile);

                fd = mContext.getContentResolver().openFileDescriptor(targetVideoUri, "w");

                FileOutputStream outputStream = new FileOutputStream(fd.getFileDescriptor());

                // Copies in 2048-byte chunks until read returns 0 or -1.
                byte[] buf = new byte[2048];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }

                outputStream.close();
                inputStream.close();
                fd.close();

                // Reports the path part of the content URI, not a file system path.
                listener.OnSaveSuccess(targetVideoUri.getPath());
            } catch (Exception e) {
                listener.OnSaveFailed(Error.UNKNOWN, e.getLocalizedMessage());
                e.printStackTrace();
                // A partial copy is not published to the gallery.
                mContext.getContentResolver().delete(targetVideoUri, null, null);
            } finally {

                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    mContext.getContentResolver().update(targetVideoUri, values, null, null);
            }
        }
        else {

            Helper.requestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", new IPermissionRequestCallback() {
                @Override
                public void onPermissionGrant() {

                    // The folder is created with mkdirs before copying, since the copy target sits
                    // inside it.
                    String externalStoragePath = Helper.getRecordingsFolder(mContext, true);

                    // Ensure if external path exists or not
                    File dir = new File(externalStoragePath);
                    dir.mkdirs();

                    // Copy file from cache to external storage
                    File srcFile = new File(mRecordingPath);
                    // The file name gets ".mp4" appended here.
                    File dstFile = new File(externalStoragePath + "/" + updatedFileName + ".mp4");
                    Helper.copyFile(srcFile, dstFile);

                    // Notifying multimedia to index the file
                    Helper.scanMedia(mContext, dstFile.getAbsolutePath());

                    // Reports the absolute file path of the copy.
                    listener.OnSaveSuccess(dstFile.getAbsolutePath());
                }

                @Override
                public void onPermissionDeny() {

                    listener.OnSaveFailed(Error.PERMISSION_UNAVAILABLE, "Need external storage permission for saving video to gallery");
                }
            });
        }
    }

    @Override
    public void shareRecording(String text, String subject, final IActionCompleteListener listener) {

        if(mRecordingPath == null || mRecordingPath.equals(""))
        {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording available");
            return;
        }

        // Shares the recording file itself; OnSuccess is called as soon as the share is handed
        // off, not when the user finishes.
        Helper.shareVideo(mContext, mRecordingPath, text, subject);
        listener.OnSuccess();
    }

    /**
     * Always logs; the toast appears only in debug builds and is posted to the UI thread.
     */
    public void showMessage(final String message) {

        Log.w(TAG, message);

        final Activity activity = (Activity)mContext;
        if (activity != null && BuildConfig.DEBUG) {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private ArrayList<String> getRequiredPermissions(boolean isMicEnabled) {

        ArrayList<String> permissionsList = new ArrayList<String>();
        if (isMicEnabled) {
            // RECORD_AUDIO is the only permission ever added, and only when the microphone is
            // enabled.
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }

        return permissionsList;
    }


    private String getPermissionDeniedForRecordingMessage(boolean isMicEnabled){

        String message = "Unknown";
        // "Unknown" stays when the microphone is disabled or its permission is already granted.
        if( ( isMicEnabled && !Helper.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)) ){

            message = "Micorphone permission is not available.";
        }

        return message;
    }

    // region Recording Listener Callbacks

    @Override
    public void onStartRecordingSuccess() {

        // Each success callback sets the new state before calling its listener, so the listener
        // sees the updated state.
        setState(RecorderState.Record);
        if(mStartListener != null) {
            
            mStartListener.OnSuccess();
        }
    }

    @Override
    public void onStartRecordingFailed(String errorCode, String errorDescription) {

        if(mStartListener != null) {
            
            mStartListener.OnFailure(errorCode, errorDescription);
        }

        // Each failure callback reports twice: to the action's own listener and to the global
        // error listener.
        onRecordingFailed(errorCode, errorDescription);
    }

    @Override
    public void onPauseRecordingSuccess() {

        setState(RecorderState.Pause);
        if(mPauseListener != null) {
            
            mPauseListener.OnSuccess();
        }
    }

    @Override
    public void onPauseRecordingFailed(String errorCode, String errorDescription) {

        if(mPauseListener != null) {
            
            mPauseListener.OnFailure(errorCode, errorDescription);
        }
        
        onRecordingFailed(errorCode, errorDescription);
    }

    @Override
    public void onResumeRecordingSuccess() {

        setState(RecorderState.Record);
        if(mResumeListener != null) {
            
            mResumeListener.OnSuccess();
        }
    }

    @Override
    public void onResumeRecordingFailed(String errorCode, String errorDescription) {

        if(mResumeListener != null) {
            
            mResumeListener.OnFailure(errorCode, errorDescription);
        }
        
        onRecordingFailed(errorCode, errorDescription);
    }

    @Override
    public void onStopRecordingSuccess() {

        setState(RecorderState.Stop);
        if(mStopListener != null) {
            
            mStopListener.OnSuccess();
        }
    }

    @Override
    public void onStopRecordingFailed(String errorCode, String errorDescription) {

        // A stop failure still moves the state to Stop, so the recorder no longer counts as
        // recording.
        setState(RecorderState.Stop);
        if(mStopListener != null) {
            
            mStopListener.OnFailure(errorCode, errorDescription);
        }
        
        onRecordingFailed(errorCode, errorDescription);
    }

    @Override
    public void onDiscardRecordingSuccess() {

        // Discard leaves the state Invalid whether it succeeds or fails.
        setState(RecorderState.Invalid);
        if(mDiscardListener != null) {
            
            mDiscardListener.OnSuccess();
        }
    }

    @Override
    public void onDiscardRecordingFailed(String errorCode, String errorDescription) {

        setState(RecorderState.Invalid);
        if(mDiscardListener != null) {
            
            mDiscardListener.OnFailure(errorCode, errorDescription);
        }
        
        onRecordingFailed(errorCode, errorDescription);
    }

    @Override
    public void onRecordingAvailable(String filePath) {

        // The path is stored before the availability listener runs, so that listener can already
        // open, save or share.
        mRecordingPath = filePath;
        if(mAvailabilityListener != null) {

            mAvailabilityListener.OnAvailable(filePath);
        }
    }

    @Override
    public void onRecordingFailed(String errorCode, String errorDescription) {

        if(mErrorListener != null) {
            
            mErrorListener.OnError(errorCode, errorDescription);
        }
    }

    // endregion

    private void setState(RecorderState state) {
        // Listeners fire only on a real change; for example setting Prepare while already in
        // Prepare calls nothing.
        RecorderState oldState = mState;
        mState = state;

        if(state != oldState && mStateChangeListener != null) {

            switch(state) {

                case Prepare:
                    mStateChangeListener.OnPrepare();
                    break;

                case Record:
                    mStateChangeListener.OnRecord();
                    break;

                case Stop:
                    mStateChangeListener.OnStop();
                    break;

                case Pause:
                    mStateChangeListener.OnPause();
                    break;

                case Invalid:
                    mStateChangeListener.OnInvalid();
                    break;

                default:
                    // Reached only for a RecorderState value not matched by the five cases above.
                    throw new IllegalStateException("Unexpected state!");
            }
        }
    }
}
