// Stand-in for Unity's player, the host that loads the plug-ins: it holds the game's activity and
// prints each message that a plug-in sends to a game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
