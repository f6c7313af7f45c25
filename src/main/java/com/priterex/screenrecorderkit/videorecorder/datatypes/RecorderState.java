package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * States of the recorder, as VideoRecorder reports them to its state change listener.
 */
public enum RecorderState
{
    /**
     * Reported through OnInvalid after a flush or a discard, when no recording is held.
     */
    Invalid,
    Prepare,
    Record,
    Pause,
    Stop
}
