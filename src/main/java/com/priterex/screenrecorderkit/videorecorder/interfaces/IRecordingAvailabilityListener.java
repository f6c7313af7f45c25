/*
 * Hears the file path of a recording once it is available.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecordingAvailabilityListener
{
    void OnAvailable(String path);
}
