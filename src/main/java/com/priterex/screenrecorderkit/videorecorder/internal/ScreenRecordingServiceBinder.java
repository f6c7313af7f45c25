package com.priterex.screenrecorderkit.videorecorder.internal;

import android.os.Binder;

/**
 * Local binder of ScreenRecordingService: the bound controller gets the service from it.
 */
public class ScreenRecordingServiceBinder extends Binder
{
    /**
     * Final, so every getService call returns the service this binder was built with.
     */
    private final ScreenRecordingService mService;

    public ScreenRecordingServiceBinder(ScreenRecordingService service)
    {
        mService = service;
    }

    public ScreenRecordingService getService()
    {
        return mService;
    }
}
