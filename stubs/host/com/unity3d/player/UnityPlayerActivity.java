/*
 * Stand-in for Unity's player activity: its content view is a frame holding one leaf view, as
 * Unity's player lays out its surface, and it becomes UnityPlayer.currentActivity when created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout player = new FrameLayout(this);
        player.addView(new View(this));
        setContentView(player);
        UnityPlayer.currentActivity = this;
    }
}
