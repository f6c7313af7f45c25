/*
 * Reports one action's outcome: success, or an error code and description.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IActionCompleteListener
{
    void OnSuccess();

    void OnFailure(String code, String description);
}
