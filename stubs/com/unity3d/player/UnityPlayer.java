// Stand-in for the Unity engine's player class: only the member the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	// The game's activity; Unity sets it before the game calls the plug-in.
	public static Activity currentActivity;
}
