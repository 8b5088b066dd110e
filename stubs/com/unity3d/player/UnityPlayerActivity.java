/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which cannot be had here: a plain
 * Activity, so that Kaibuz3 can be started without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
