/*
 * Reports a save: the saved path, or an error code and description.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface ISaveRecordingListener
{
    void OnSaveSuccess(String path);

    void OnSaveFailed(String code, String description);
}
