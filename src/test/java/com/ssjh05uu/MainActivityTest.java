/*
 * Drives MainActivity the way Unity does, calling its methods by reflection and reading the JSON
 * messages it posts to UnityPlayer, while GameServer serves files written into a temporary folder
 * on port 18080. start builds fresh server data and a fresh activity for every test, and stop
 * frees the port for the next one. waitFor returns the first message with a head, so tests that
 * expect the same head twice clear UnityPlayer.messages in between. serve, write and waitForDialog
 * let a test swap the server's lists or wait for a dialog by its text.
 */
package com.ssjh05uu;

import static com.ssjh05uu.UnityHostExample.call;
import static com.ssjh05uu.UnityHostExample.idleUntil;
import static com.ssjh05uu.UnityHostExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.brivivia.sdk.common.statistic.thinking.properties.PresetEventProperties;
import com.brivivia.sdk.common.user.UserManager;
import com.brivivia.sdk.common.utils.ChannelUtils;
import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.platform.sdk.PlatformSdk;
import com.ssjh05uu.server.GameServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Each job of Basic through MainActivity, against the game-server stand-in on data written here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The last field matches the byte length of the file's text: 17 for "bundled resource\n" here,
	 * 4 for "new\n" in the extra.txt entries; resourceUpdateRules shows that a download shorter
	 * than this field is not recorded.
	 */
	private static final String BUNDLED = "1|b1614f61644268ddab69230931b03644|data/config.txt|17";
	/**
	 * Must match GameServer.PORT, since the server binds there while the served JSON points the
	 * activity at this address.
	 */
	private static final String URL = "http://127.0.0.1:18080/";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private HttpServer server;
	private MainActivity activity;
	private DatabaseManager db;

	@Before
	public void start() throws Exception {
		// Messages collect in a static list, so leftovers from an earlier test are cleared before
		// this one waits on heads.
		UnityPlayer.messages.clear();
		// Each test starts signed out of the platform.
		PlatformSdk.logout();
		// By default the server offers the installed version 3.2.63, so no update dialog appears,
		// with a resource list under res/1 holding the bundled config and one file to download.
		serve("3.2.63|1", BUNDLED, "2|h2|data/extra.txt|4");
		write("res/1/data/extra.txt", "new\n");
		// The server-list message relays this array to Unity as serverUserinfo.
		write("userinfo", "[{\"serverid\":\"1\"}]");
		// goods_list is itself a JSON string, hence the double escaping; paycallback, loginurl and
		// game_base_url all point back at this server.
		write("login", "{\"data\":{\"gamename\":\"g\",\"userid\":\"7\",\"nickname\":\"n\","
				+ "\"plateform_userid\":\"p7\",\"paycallback\":\"" + URL + "pay\","
				+ "\"goods_list\":\"[{\\\"id\\\":\\\"1\\\"}]\",\"game_tongji_id\":\"t1\","
				+ "\"loginurl\":\"" + URL + "game?uid=7\",\"game_base_url\":\"" + URL + "game/\"}}");
		// Served for LoginServer's failure case, as text that does not parse as JSON.
		write("bad", "not json");
		server = GameServer.start(data.getRoot());
		// Must be set before the activity is built: onCreate copies deviceId into the statistics
		// config, and the reports test reads it back as user_id device-1.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		// setup runs create, start and resume, so the game-start report is already in the log when
		// a test begins.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The same helper the activity uses, because getIntence returns the instance held for this
		// application.
		db = DatabaseManager.getIntence(activity);
	}

	@After
	public void stop() {
		// Frees port 18080; without this, the next test's GameServer.start cannot bind.
		server.stop(0);
	}

	private void write(String path, String text) throws Exception {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Rewrites the server list with the given version text, and res/1/list.settings with one entry
	 * per line; a test calls it again to change what the next serverList sees.
	 */
	private void serve(String version, String... resources) throws Exception {
		write("serverlist", "{\"data\":[{\"id\":\"1\",\"url\":\"" + URL + "login\"}],"
				+ "\"domain_url\":\"" + URL + "\",\"version\":\"" + version + "\","
				+ "\"android_res_url\":\"" + URL + "res/\",\"app_url\":\"" + URL + "update.apk\","
				+ "\"update_notice\":\"notice\"}");
		write("res/1/list.settings", String.join("\n", resources) + "\n");
	}

	private static AlertDialog waitForDialog(String message) throws Exception {
		// Polls until the latest alert dialog is showing with exactly this message; checking the
		// text keeps an earlier dialog from being taken.
		return idleUntil("no dialog " + message, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
		});
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private File resRoot() {
		// The resource root that the activity reports to Unity as resroot.
		return new File(activity.getFilesDir(), "ixnevio/com.ssjh05uu");
	}

	@Test
	public void serverListCopiesBundledFilesDownloadsChangedOnesAndTellsUnity() throws Exception {
		serve("3.2.7|1", BUNDLED, "2|h2|data/extra.txt|4"); // older than the installed 3.2.63
		// No update dialog may appear here: compared as text, 3.2.7 would sort after 3.2.63, so
		// this needs a part-by-part numeric compare, where 7 < 63.
		call(activity, "serverList");
		JSONObject body = new JSONObject(waitFor("get_server_list_sucess"));
		assertEquals(resRoot().getPath() + "/", body.getString("resroot"));
		assertEquals(URL + "login", body.getJSONArray("servers").getJSONObject(0).getString("url"));
		assertEquals("1", body.getJSONArray("serverUserinfo").getJSONObject(0).getString("serverid"));
		// config.txt is copied from the bundled files; the server has no res/1/data/config.txt.
		assertEquals("bundled resource\n", read(new File(resRoot(), "data/config.txt")));
		assertEquals("new\n", read(new File(resRoot(), "data/extra.txt")));
		// Bundled copies are recorded with v 0 and the list's hash, downloads with v 1; org.json
		// writes / as \/ in toString.
		assertEquals("[{\"file\":\"data\\/config.txt\",\"hash\":\"b1614f61644268ddab69230931b03644\",\"v\":0},"
				+ "{\"file\":\"data\\/extra.txt\",\"hash\":\"h2\",\"v\":1}]", db.SelectAll().toString());
	}

	@Test
	public void serverListFailureTellsUnityAndOffersRetry() throws Exception {
		// With nothing listening on the port, the server-list request fails.
		server.stop(0);
		call(activity, "serverList");
		assertEquals("", waitFor("get_server_list_failed"));
		// The dialog says the network connection failed and asks whether to retry; its positive
		// button reads Retry.
		AlertDialog dialog = waitForDialog("网络连接失败，请重试？");
		assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void newerVersionOffersUpdateThatDownloadsAndInstallsThePackage() throws Exception {
		// 3.10.0 counts as newer than 3.2.63 only when parts compare as numbers, 10 > 2.
		serve("3.10.0|1", BUNDLED);
		call(activity, "serverList");
		AlertDialog update = waitForDialog("notice");
		// The title reads "new version found" followed by the version; the message is the served
		// update_notice.
		assertEquals("发现新版本:3.10.0", String.valueOf(shadowOf(update).getTitle()));
		// update.apk is not on the server yet, so the download fails and a dialog reporting the
		// failed download offers manual update as its negative button.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog failed = waitForDialog("下载新版本失败！");
		assertEquals("手动更新", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Now the package can be downloaded, and pressing the failure dialog's positive button
		// below fetches it.
		write("update.apk", "apk");
		Uri uri = Uri.parse("content://com.ssjh05uu.fileProvider/files/update.apk");
		Intent install = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive");
		// Registers an installer activity for the package-install intent on the fileProvider URI,
		// so that the intent resolves under Robolectric's package manager.
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "installer";
		installer.activityInfo.name = "Installer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(install, installer);
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The started intent is polled for rather than read once, since the download finishes off
		// the main looper.
		Intent started = idleUntil("no install intent",
				() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(uri, started.getData());
		// The package is saved in the files folder as update.apk, the file that the content URI
		// names.
		assertEquals("apk", read(new File(activity.getFilesDir(), "update.apk")));
	}

	@Test
	public void loginServerTellsUnityTheGameUrlsOrTheFailure() throws Exception {
		// The URL names the login file written in start.
		call(activity, "LoginServer", URL + "login");
		JSONObject auth = new JSONObject(waitFor("auth_sucess"));
		// The activity appends &OS=Android&version= and the device's Android release to the
		// loginurl it received.
		assertEquals(URL + "game?uid=7&OS=Android&version=" + Build.VERSION.RELEASE, auth.getString("loginurl"));
		assertEquals(URL + "game/", auth.getString("game_base_url"));
		assertEquals("t1", auth.getString("game_tongji_id"));

		// The earlier auth_sucess message stays in the list, but waitFor looks only for the
		// failure head, whose body is empty.
		call(activity, "LoginServer", URL + "bad");
		assertEquals("", waitFor("auth_failed"));
	}

	@Test
	public void infoCallsSendWhatTheActivityHolds() throws Exception {
		// Logging in first fills in the platform user and the goods list that the info calls
		// report.
		call(activity, "LoginServer", URL + "login");
		waitFor("auth_sucess");
		call(activity, "getAppInfo");
		JSONObject info = new JSONObject(waitFor("get_app_info"));
		assertEquals("ssjh05uu", info.getString("appName"));
		assertEquals("com.ssjh05uu", info.getString("appId"));
		assertEquals("3.2.63", info.getString("version"));
		assertEquals("1283", info.getString("platform"));
		assertEquals("p7", info.getString("platformUser"));
		assertEquals("device-1", info.getString("deviceId"));
		call(activity, "platform");
		assertEquals("1283", waitFor("get_platform_success"));
		call(activity, "platformUserId");
		assertEquals("p7", waitFor("get_platform_userid_success"));
		call(activity, "getShopPropsList");
		assertEquals("[{\"id\":\"1\"}]", waitFor("pay_goods_list"));
		// updateInfoBasic sends SelectAll as data_sucess, so the row inserted here must be the
		// only one; serverList is never called in this test.
		ContentValues row = new ContentValues();
		row.put("file", "a");
		row.put("hash", "h");
		row.put("v", 1);
		db.insert(row);
		call(activity, "updateInfoBasic");
		assertEquals("[{\"file\":\"a\",\"hash\":\"h\",\"v\":1}]", waitFor("data_sucess"));
	}

	@Test
	public void platformHooksSignInGoOnAndAnswerUnpaid() throws Exception {
		// getUserId signs a guest in through PlatformSdk, and the activity then goes on to fetch
		// the server list.
		call(activity, "getUserId", "1");
		JSONObject list = new JSONObject(waitFor("get_server_list_sucess"));
		assertEquals(1, list.getJSONArray("serverUserinfo").length());
		// The guest id that signIn stored in UserManager.
		String guest = UserManager.getAccountId();
		assertNotNull(guest);

		call(activity, "LoginServer", URL + "login");
		waitFor("auth_sucess");
		// Goods 1 is in the list, but PlatformSdk here never pays, so it fails; goods 404 is not
		// in the list, so it fails without pay being called.
		call(activity, "buyCommodityById", "1");
		assertEquals("1", waitFor("pay_failed"));
		// Without clearing, waitFor would return the earlier pay_failed body, 1, again.
		UnityPlayer.messages.clear();
		call(activity, "buyCommodityById", "404");
		assertEquals("404", waitFor("pay_failed"));

		// quickLogin keeps the signed-in guest and sends it as the platform user id, replacing the
		// p7 from the login answer.
		call(activity, "quickLogin", "");
		assertEquals(guest, waitFor("get_platform_userid_success"));
		UnityPlayer.messages.clear();
		// loginChange signs out and in again; the guest id is kept in shared preferences, so the
		// same id comes back.
		call(activity, "loginChange");
		assertEquals(guest, waitFor("get_platform_userid_success"));
		assertEquals(guest, UserManager.getAccountId());
	}

	@Test
	public void reportsCarryThePresetPropertiesAndLeaveOutEmptyOnes() throws Exception {
		// The latest line under this tag is the game-start report made during onCreate.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ThinkingStatistics");
		JSONObject game = new JSONObject(logs.get(logs.size() - 1).msg);
		assertEquals("3.2.63", game.getString("app_version"));
		// The version code is the version with its dots removed: 3.2.63 gives 3263.
		assertEquals("3263", game.getString("app_version_code"));
		assertEquals("1283", game.getString("platform_id"));
		assertEquals("device-1", game.getString("user_id"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), game.getString("sdk_version_code"));
		assertEquals("游戏", game.getString("category"));
		// official is the CHANNEL value from the manifest meta-data.
		assertEquals("official", game.getString("channel"));

		// An empty channel is left out of the report, while the account id now set goes in.
		ChannelUtils.setChannel("");
		UserManager.setAccountId("acc");
		PresetEventProperties.reportBox();
		logs = ShadowLog.getLogsForTag("ThinkingStatistics");
		JSONObject box = new JSONObject(logs.get(logs.size() - 1).msg);
		assertEquals("盒子", box.getString("category"));
		assertEquals("acc", box.getString("account_id"));
		assertFalse(box.has("channel"));

		// With no account set, one of the two reports below logs nothing and the other logs a line
		// without account_id; count is taken from the list read before either call.
		UserManager.setAccountId(null);
		int count = logs.size();
		PresetEventProperties.reportLogin();
		PresetEventProperties.reportCategory("x");
		logs = ShadowLog.getLogsForTag("ThinkingStatistics");
		assertEquals(count + 1, logs.size());
		assertFalse(new JSONObject(logs.get(count).msg).has("account_id"));
	}

	@Test
	public void resourceUpdateRules() throws Exception {
		// The ../x entry climbs out of the resource root, and the test requires that nothing be
		// written to the folder above it.
		write("res/x", "outside");
		serve("3.2.63|1", BUNDLED, "3|h3|../x|7");
		call(activity, "serverList");
		waitFor("get_server_list_sucess");
		assertFalse(new File(resRoot().getParentFile(), "x").exists());
		File bundled = new File(resRoot(), "data/config.txt");
		// Changing the local copy shows whether the second run copies the bundled file again.
		Files.write(bundled.toPath(), "local".getBytes(StandardCharsets.UTF_8));

		// second start of this version: nothing copied again, the unchanged entry not fetched
		// (the server has no such file), a short download not recorded
		serve("3.2.63|1", BUNDLED, "2|h2|data/extra.txt|99");
		UnityPlayer.messages.clear();
		call(activity, "serverList");
		// The short download of extra.txt ends with this dialog, which says the resource update
		// did not finish and suggests retrying or another network.
		waitForDialog("资源更新未完成，请重试,如果依然无法更新，请换个网络环境再试!");
		assertEquals("local", read(bundled));
		assertEquals("b1614f61644268ddab69230931b03644", db.SelectHash("data/config.txt"));
		assertNull(db.SelectHash("data/extra.txt"));
		// No message reaches Unity while the resource update is incomplete.
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
