/*
 * Drives a recording through ScreenRecordingService, which it binds to. startRecording stores the
 * capture permission intent, starts the service in the foreground on Android 10 and later, and
 * binds. When the connection arrives, onServiceConnected takes the service instance, builds a
 * timestamped .mp4 path, gives the service both listeners and starts recording. Pause, resume,
 * stop, discard and flush forward to the bound service. All of these except flush report
 * Error.UNKNOWN to the listener while no service is bound. When the service signals
 * onServiceTaskEnded, the controller unbinds and forgets the service.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

public class ScreenRecorderController implements IServiceTaskStatusListener
{
    private final String                TAG = "RecorderController";

    private IVideoRecorderListener mListener;
    /**
     * Set in onServiceConnected and cleared by unbindService or a lost connection; null means no
     * usable recording session.
     */
    private ScreenRecordingService mService;
    private VideoRecorderSettings mSettings;
    /**
     * Held until onServiceConnected hands it to the service as the capture token.
     */
    private Intent mCapturePermissionResult;
    private String                      mRecordingPath;
    private Context                     mContext;


    public ScreenRecorderController(Context context, VideoRecorderSettings settings, IVideoRecorderListener listener)
    {
        mContext = context;
        mSettings = settings;
        mListener = listener;

    }

    public void startRecording(Intent capturePermissionResult)
    {
        // From Android 10, screen capture must run inside a foreground service, so the service is
        // started that way before it is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent serviceIntent = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService( serviceIntent);
        }

        mCapturePermissionResult = capturePermissionResult;
        // Binding is asynchronous: until onServiceConnected runs, mService stays null, and pause
        // or stop calls made at once report failure.
        bindService();
    }

    public void pauseRecording()
    {
        if( mService != null )
        {
            mService.pauseRecording();
        } else
        {
            if( mListener != null )
            {
                mListener.onRecordingFailed( Error.UNKNOWN, "Recording service unavailable" );
            }
        }
    }

    public void resumeRecording()
    {
        if( mService != null )
        {
            mService.resumeRecording();
        } else
        {
            if( mListener != null )
            {
                mListener.onRecordingFailed( Error.UNKNOWN, "Recording service unavailable" );
            }
        }
    }

    public void stopRecording()
    {
        if( mService != null )
        {
            mService.stopRecording();
        } else
        {
            final String info = "Screen recording service is null. This means you don't have any active recording yet!";
            Log.d( TAG, info );
            if( mListener != null )
            {
                mListener.onRecordingFailed( Error.UNKNOWN, info );
            }
        }
    }

    public void discardRecording()
    {
        if( mService != null )
        {
            mService.discardRecording();
        } else
        {
            final String info = "Screen recording service is null. This means you don't have any active recording yet!";
            Log.d( TAG, info );
            if( mListener != null )
            {
                mListener.onRecordingFailed( Error.UNKNOWN, info );
            }
        }
    }

    /**
     * Unlike the other calls, flush does nothing and reports nothing when no service is bound.
     */
    public void flush()
    {
        if( mService != null )
        {
            mService.flush();
        }
    }

    @Override
    public void onServiceTaskStarted()
    {
        Log.d( TAG, "Service Task Started!");
    }

    @Override
    public void onServiceTaskEnded()
    {
        Log.d( TAG, "Service Task ended!" );

        // Guards against a second end signal after the service was already unbound, which would
        // make unbindService throw.
        if( mService != null )
        {
            Log.d( TAG, "Recording service ended" );
            unbindService();
        }
    }

    private void bindService()
    {
        Log.d( TAG, "Binding recording service..." );
        Intent intent = new Intent( mContext, ScreenRecordingService.class );
        mContext.bindService( intent, connection, Context.BIND_AUTO_CREATE );
    }

    private void unbindService()
    {
        Log.d( TAG, "Unbinding recording service..." );
        // Unbinding a service that was not bound throws IllegalArgumentException, so this must run
        // once for each bind.
        mContext.unbindService( connection );
        mService = null;
    }

    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d( TAG, "On recording service connected!" + Application.getProcessName() + " " + className + " Binder : " + service.getClass() + " Context : " + mContext.getClass());
            }

            try
            {
                // Only logs the descriptor; a RemoteException is printed and the connection setup
                // still goes on.
                String descriptor = service.getInterfaceDescriptor();
                Log.e( TAG, "Interface descriptor : " + descriptor );
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }

            // Bound to the recording service, cast the IBinder to get the service instance
            ScreenRecordingServiceBinder binder = (ScreenRecordingServiceBinder) service;

            mService = binder.getService();
            // The file is named after the current time in milliseconds, as <millis>.mp4, inside
            // the recordings folder.
            String filePath = Helper.getRecordingsFolder(mContext, false) + "/" + System.currentTimeMillis() + ".mp4";

            // Listeners go in before startRecording, so the service can report start events and
            // the task-end signal that leads to unbinding.
            mService.setListeners( mListener, ScreenRecorderController.this );
            mService.startRecording(Activity.RESULT_OK, mSettings, mCapturePermissionResult, filePath);
        }

        // Android calls this when the connection is lost unexpectedly. The binding itself is kept,
        // so mService is only cleared here.
        public void onServiceDisconnected(ComponentName arg0)
        {
            Log.d( TAG, "On recording service disconnected!" );
            mService = null;
        }
    };
}
