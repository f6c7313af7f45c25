package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * Recording quality. VideoRecorderSettings.videoQuality holds its ordinal.
 */
public enum VideoQualityType
{
    QUALITY_480P,
    QUALITY_720P,
    QUALITY_1080P,
    /**
     * Last ordinal is 3; ordinal 4 fails setup with an out-of-bounds error.
     */
    QUALITY_MATCH_SCREEN_SIZE
}
