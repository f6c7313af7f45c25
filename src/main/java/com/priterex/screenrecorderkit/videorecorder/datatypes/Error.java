/*
 * String error codes handed to recorder and permission listeners, for example UNKNOWN when no
 * recording service is bound, or PERMISSION_UNAVAILABLE when screen capture is refused.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

public class Error
{
    public static String UNKNOWN = "UNKNOWN";
    public static String API_UNAVAILABLE = "API_UNAVAILABLE";
    public static String RECORDING_IN_PROGRESS = "RECORDING_IN_PROGRESS";
    public static String ACTIVE_RECORDING_UNAVAILABLE = "ACTIVE_RECORDING_UNAVAILABLE";
    public static String PERMISSION_UNAVAILABLE = "PERMISSION_UNAVAILABLE";
    public static String FEATURE_UNAVAILABLE = "FEATURE_UNAVAILABLE";

}
