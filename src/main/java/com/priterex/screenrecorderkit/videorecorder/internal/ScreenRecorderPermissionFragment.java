/*
 * Gets the user's consent for screen capture through a retained headless fragment.
 * requestScreenRecordingPermissionFragment adds the fragment with its listener, and attaching it
 * opens the system capture dialog with startActivityForResult. onActivityResult passes the result
 * intent to the listener on consent, or PERMISSION_UNAVAILABLE on refusal. It then calls finish,
 * which removes the fragment. mProjectionManager doubles as the pending-request flag: it is set
 * when the dialog is launched and cleared in finish.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.widget.Toast;

import com.priterex.screenrecorderkit.videorecorder.BuildConfig;
import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment
{
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;

    /**
     * Non-null while a capture request is pending; onContextAttached reads it to decide whether to
     * launch the dialog.
     */
    private MediaProjectionManager mProjectionManager;
    private IScreenRecorderPermissionRequestCallback mListener;

    public ScreenRecorderPermissionFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach( activity );

        // Attaching triggers the request. The fragment is retained, so when a recreated activity
        // re-attaches it, the request that is already showing is not made again.
        onContextAttached( activity );
    }

    private void onContextAttached(Context context)
    {
        // Null means no request is pending, either on the first attach or after finish.
        if( mProjectionManager == null ) requestRecordingPermission();
    }

    public void setListener( IScreenRecorderPermissionRequestCallback callback )
    {
        mListener = callback;
    }

    public void requestRecordingPermission()
    {
        mProjectionManager = ( MediaProjectionManager ) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE );
        Intent intent;
        // On Android 14 and later, the request is made with a config for the default display, so
        // capture covers the whole default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            intent = mProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        }
        else
        {
            intent = mProjectionManager.createScreenCaptureIntent();
        }

        // The result comes back to this fragment's onActivityResult under request code 1111.
        startActivityForResult( intent, REQUEST_RECORD_PERMISSION_CODE, null );
    }

    public void finish()
    {
        // Clearing the manager marks no request as pending, so a later attach would ask again.
        mProjectionManager = null;

        // Closing the fragment,
        final FragmentManager   fm = getActivity().getFragmentManager();
        final FragmentTransaction          ft = fm.beginTransaction();
        ft.remove( this ).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( requestCode == REQUEST_RECORD_PERMISSION_CODE )
        {
            if( resultCode == Activity.RESULT_OK )
            {
                if( mListener != null )
                {
                    // The data intent is the capture token from which a MediaProjection can be
                    // created, as in MediaProjectionUtility.
                    mListener.onScreenRecordingPermissionGranted( data );
                }
            }
            else
            {
                if( mListener != null )
                {
                    String message = "Screen recording permission denied by the user";
                    // The toast appears only in debug builds; the listener hears about the denial
                    // in every build.
                    if (BuildConfig.DEBUG)
                    {
                        Toast.makeText( getActivity(), message, Toast.LENGTH_LONG ).show();
                    }
                    mListener.onScreenRecordingPermissionDenied( Error.PERMISSION_UNAVAILABLE, message );
                }
            }

            // Runs for any result with this request code, granted or not, so each request ends in
            // exactly one removal.
            finish();
        }
    }

    /**
     * The listener is set before the commit, because attaching starts the request. The fragment is
     * retained so that it keeps the listener when the activity is recreated.
     * commitAllowingStateLoss lets this run even after the activity has saved its state.
     */
    public static void requestScreenRecordingPermissionFragment(final Activity context, final IScreenRecorderPermissionRequestCallback listener )
    {
        final ScreenRecorderPermissionFragment fragment = new ScreenRecorderPermissionFragment();
        final FragmentManager fragmentManager = context.getFragmentManager();
        final FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        // The fragment is put in the activity's content container, though it creates no view of
        // its own.
        fTransaction.add( android.R.id.content, fragment );
        fragment.setListener( listener );
        fragment.setRetainInstance( true );
        fTransaction.commitAllowingStateLoss();
    }

}
