/*
 * Helpers shared with MainActivityTest for driving the activity as Unity would, plus one runnable
 * walk-through against the data in stubs/server. call invokes an activity method by reflection;
 * idleUntil and waitFor pump the main looper while background requests finish, then read
 * UnityPlayer.messages. runAsUnity prints the statistics lines at the end so the reports can be
 * read.
 */
package com.ssjh05uu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.ssjh05uu.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Does what Unity does: run it with mvn -B test -Dtest=UnityHostExample. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** Idles the main looper until check gives a value, and returns it. */
	static <T> T idleUntil(String what, Callable<T> check) throws Exception {
		// Up to 1000 rounds of idling and a 20 ms sleep, about 20 seconds plus idle time, before
		// the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null) {
				return value;
			}
			// The sleep gives background request threads time; idling alone never waits for them.
			Thread.sleep(20);
		}
		fail(what);
		return null;
	}

	/** Idles the main looper until Unity gets a message with this head; returns its body. */
	static String waitFor(String head) throws Exception {
		return idleUntil("Unity got no " + head, () -> {
			// Scanned under the list's lock so that the iteration does not race with messages
			// added from other threads.
			synchronized (UnityPlayer.messages) {
				for (String message : UnityPlayer.messages) {
					JSONObject json = new JSONObject(message);
					// The first message with this head wins, and optString gives empty text when
					// there is no body.
					if (head.equals(json.getString("head"))) {
						return json.optString("body");
					}
				}
			}
			return null;
		});
	}

	/** Calls a method of the activity by name, as Unity's scripts do through JNI. */
	static void call(Object activity, String name, Object... args) throws Exception {
		// Searches the class and then its superclasses, so methods declared in Basic are found
		// too.
		for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Only the name and argument count are matched; among overloads with the same
				// count, the first in getDeclaredMethods' unspecified order is used.
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					// Needed for protected and private methods such as the hooks.
					method.setAccessible(true);
					method.invoke(activity, args);
					return;
				}
			}
		}
		fail("no method " + name);
	}

	@Test
	public void runAsUnity() throws Exception {
		UnityPlayer.messages.clear();
		// The path is relative to the working directory, which is the project root under Maven.
		HttpServer server = GameServer.start(new File("stubs/server"));
		try {
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
					Settings.Secure.ANDROID_ID, "host-device");
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			call(activity, "serverList");
			JSONObject list = new JSONObject(waitFor("get_server_list_sucess"));
			// Logs in to the first server in the returned list.
			call(activity, "LoginServer", list.getJSONArray("servers").getJSONObject(0).getString("url"));
			waitFor("auth_sucess");
			call(activity, "getAppInfo");
			call(activity, "getShopPropsList");
			JSONArray goods = new JSONArray(waitFor("pay_goods_list"));
			call(activity, "buyCommodityById", goods.getJSONObject(0).getString("id"));
			call(activity, "updateInfoBasic");
			waitFor("data_sucess");
		} finally {
			// Stopped in finally, so the port is freed even when a wait fails.
			server.stop(0);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingStatistics")) {
			System.out.println("ThinkingStatistics: " + item.msg);
		}
	}
}
