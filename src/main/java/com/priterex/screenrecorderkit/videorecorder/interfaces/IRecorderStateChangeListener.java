/*
 * One callback for each RecorderState value the recorder reports.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecorderStateChangeListener
{
    void OnPrepare();

    void OnRecord();

    void OnStop();

    void OnPause();

    void OnInvalid();
}
