package com.platform.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the platform's sign-in and billing SDK, which is not available here. Signing in
 * gives a guest id that stays the same for this install; the social page shows nothing; paying
 * always answers unpaid.
 */
public class PlatformSdk {
	private static String signedIn;

	/** The signed-in user's id, or null. */
	public static String currentUser() {
		return signedIn;
	}

	public static String login(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("platform_sdk",
				Context.MODE_PRIVATE);
		String id = prefs.getString("guest_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("guest_id", id).commit();
		}
		signedIn = id;
		return id;
	}

	public static void logout() {
		signedIn = null;
	}

	public static void showSocial(Activity activity) {
	}

	/** Whether the goods were paid for: never, here. */
	public static boolean pay(Activity activity, JSONObject goods, String callbackUrl) {
		return false;
	}
}
