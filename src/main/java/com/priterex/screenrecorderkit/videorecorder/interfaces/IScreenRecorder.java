/*
 * Screen-recording operations for a caller. Each action reports its outcome to the listener passed
 * with it, and saving reports to an ISaveRecordingListener. The three setters register the
 * listeners that hear state changes, finished recordings and errors. canRecord and isRecording are
 * queries.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IScreenRecorder
{
    boolean canRecord();

    void prepareRecording(IActionCompleteListener listener);

    void startRecording(IActionCompleteListener listener);

    void stopRecording(IActionCompleteListener listener);

    boolean isRecording();

    void pauseRecording(IActionCompleteListener listener);

    void resumeRecording(IActionCompleteListener listener);

    void discardRecording(IActionCompleteListener listener);

    void saveRecording(String fileName, ISaveRecordingListener listener);

    void setAvailabilityListener(IRecordingAvailabilityListener listener);

    void setStateChangeListener(IRecorderStateChangeListener listener);

    void setOnErrorListener(IRecorderErrorListener listener);

    void openRecording(IActionCompleteListener listener);

    void flush();

    void shareRecording(String text, String subject, IActionCompleteListener listener);
}
