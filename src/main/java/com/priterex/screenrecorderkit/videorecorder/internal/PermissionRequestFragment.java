/*
 * Asks for Android runtime permissions through a headless fragment. The static requestPermissions
 * grants at once for an empty list, or builds a fragment holding the listener and the permission
 * array in its arguments and adds it to the activity. onCreate either reports a grant right away,
 * when everything is already held, or starts the system request. onRequestPermissionsResult
 * reports grant or deny, and both paths end in finish, which drops the listener and removes the
 * fragment.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.util.ArrayList;

/**
 * Headless fragment that requests runtime permissions, reports once to the listener, then removes
 * itself. It is retained, so a recreated activity keeps it with its listener and pending request.
 */
public class PermissionRequestFragment extends Fragment
{
    /**
     * Results with any other request code are ignored by onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1112;

    private static final String PERMISSION_LIST = "PERMISSION_LIST";
    private IPermissionRequestCallback mListener;

    public PermissionRequestFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // The arguments come from requestPermissions; a fragment created any other way has null
        // arguments here.
        String[] permissionList = getArguments().getStringArray( PERMISSION_LIST );
        if( !Helper.hasPermissions( getActivity(), permissionList ) )
        {
            // The answer comes back in onRequestPermissionsResult, where the listener is told and
            // the fragment removed.
            requestPermissions( permissionList, PERMISSIONS_REQUEST_CODE );
        } else
        {
            if( mListener != null )
            {
                mListener.onPermissionGrant();
            }

            finish();
        }

    }

    public void setListener( IPermissionRequestCallback callback )
    {
        mListener = callback;
    }

    /**
     * Clearing the listener first stops any later callback. Removal needs the fragment to still be
     * attached to an activity.
     */
    public void finish()
    {
        mListener = null;

        // Closing the fragment,
        final FragmentManager fm = getActivity().getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.remove( this ).commit();
    }

    /**
     * A single denied permission makes the whole request a denial.
     */
    private boolean verifyPermissions(int[] grantResults)
    {
        // At least one result must be checked.
        if( grantResults.length < 1 )
        {
            return false;
        }

        for( int result : grantResults )
        {
            if( result != PackageManager.PERMISSION_GRANTED )
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch( requestCode )
        {
            case PERMISSIONS_REQUEST_CODE:
            {
                if( verifyPermissions( grantResults ) )
                {
                    // Permission Granted
                    if( mListener != null )
                    {
                        mListener.onPermissionGrant();
                    }
                } else
                {
                    // Permission Denied
                    if( mListener != null )
                    {
                        mListener.onPermissionDeny();
                    }
                }
                // Runs after either outcome, so one request gives exactly one callback.
                finish();
            }
            break;
            default:
            {
            }
        }
    }



    /**
     * The context must be an Activity, because it is cast for its fragment manager. The listener
     * is set before the commit, since onCreate may call it at once.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissions, IPermissionRequestCallback listener)
    {
        if( permissions.size() == 0 )
        {
            if( listener != null )
            {
                listener.onPermissionGrant();
            }

            return;
        }

        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.setListener( listener );
        fragment.setRetainInstance( true );

        final Activity                  activity = ( Activity )context;
        final Bundle                    bundle = new Bundle();
        FragmentTransaction             fTransaction = null;

        bundle.putStringArray( PERMISSION_LIST, permissions.toArray( new String[ permissions.size() ] ) );
        fragment.setArguments( bundle );

        fTransaction = activity.getFragmentManager().beginTransaction();
        // Container id 0 adds the fragment with no view, which is enough for a permission request.
        fTransaction.add( 0, fragment );
        fTransaction.commit();

    }

}
