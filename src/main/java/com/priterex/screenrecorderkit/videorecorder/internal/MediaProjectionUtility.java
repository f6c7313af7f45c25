package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

public class MediaProjectionUtility
{
    public static boolean isTokenReusable( Context context, Intent captureData )
    {
        boolean reuse = false;
        try
        {
            MediaProjectionManager projectionManager = ( MediaProjectionManager ) context.getSystemService( Context.MEDIA_PROJECTION_SERVICE );
            MediaProjection mediaProjection = projectionManager.getMediaProjection( Activity.RESULT_OK, captureData );

            //obtains the projection and stops it immediately
            mediaProjection.stop();
            // Reached only when the projection was created and stopped without throwing; any
            // exception on the way, including from the service lookup, yields false.
            reuse = true;
            Log.d("MediaProjectionUtility", "Token is reusable!");
        }
        catch( Exception exception )
        {
            reuse = false;
            Log.e("MediaProjectionUtility", "Token not reusable!");
        }

        return reuse;
    }
}
