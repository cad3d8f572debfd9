package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's engine bridge: prints each message that the scripts would receive on one
 * line and keeps them in order, so that a host or a test can read them.
 */
public class UnityPlayer {
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Unlike Unity, nothing reaches the named GameObject; only the text is logged and stored.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("Unity " + gameObject + "." + method + ": " + message);
		messages.add(message);
	}
}
