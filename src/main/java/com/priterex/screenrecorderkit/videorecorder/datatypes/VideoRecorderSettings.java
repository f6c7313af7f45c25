package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * Settings handed to VideoRecorder.getInstance. The caller creates it and sets the fields.
 */
public class VideoRecorderSettings
{
    // Records the microphone too; RECORD_AUDIO is asked for when preparing.
    public boolean  enableMicrophone;

    // Ordinal of VideoQualityType.
    public int      videoQuality;

    // Fraction of the quality's bit-rate range; below 0 keeps the camcorder profile's own rate.
    public float    customBitrateFactor = -1f;

    // With the microphone on, records from the camcorder source instead of voice recognition.
    public boolean  prioritiseAppAudio;

    /**
     * Unset fields keep their defaults: microphone off, ordinal 0 (QUALITY_480P) and the profile's
     * own bit rate.
     */
    public VideoRecorderSettings()
    {
    }
}
