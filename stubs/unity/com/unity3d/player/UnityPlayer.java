/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine provides at run
 * time. Only the members the plug-in uses: the current activity, which the host sets, and
 * UnitySendMessage, which keeps and prints each message instead of calling into a scene.
 * Compiled with the plug-in but left out of its jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    // Each message as { gameObject, method, message }, in the order sent.
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        sentMessages.add(new String[]{ gameObject, method, message });
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
