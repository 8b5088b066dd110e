/*
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage logs what the game would receive
 * under the tag "Unity", as "gameObject.method(message)", so that a run and a test can read it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
