/*
 * Hears recorder errors as an error code and readable description.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecorderErrorListener
{
    void OnError(String code, String description);
}
