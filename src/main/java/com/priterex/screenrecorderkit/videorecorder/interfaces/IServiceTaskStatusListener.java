/*
 * Told when a service task starts and when it ends.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IServiceTaskStatusListener
{
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
