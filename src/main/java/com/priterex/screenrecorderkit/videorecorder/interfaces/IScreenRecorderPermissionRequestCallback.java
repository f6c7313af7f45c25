/*
 * Result of the screen-capture consent request: the granted result Intent, or an error code with
 * its description.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback
{
    void onScreenRecordingPermissionGranted(Intent intentData);

    void onScreenRecordingPermissionDenied(String errorCode, String errorDescription);
}
