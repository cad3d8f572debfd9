/*
 * Runs the Android side of a Unity game's launch sequence. It fetches a server list from a URL in
 * manifest metadata and enforces a minimum app version, offering an APK download when the
 * installed one is older. It keeps resource files in internal storage in step with bundled assets
 * and a remote manifest, then passes login and server data to Unity as head/body JSON messages.
 * The serverList callback either shows verError, which leads to downloadPackage, or runs updateVer
 * (copyData when the installed version changed, then DownURLData) and posts SERVERLIST to
 * mHandler. Fields such as resVer, fileUrlPath, mAppUrl and fileSDRootPath are filled by earlier
 * steps and read by later ones, so that order matters.
 */
package com.ixnevio.gamecenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ssjh05uu.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.gamecenter.utl.FileOperationUtil;
import com.ixnevio.gamecenter.utl.ProgressDialogUtl;
import com.ixnevio.gamecenter.utl.UpdateAppUtl;
import com.ixnevio.sdk.utils.BaseHelper;
import com.ixnevio.sdk.utils.DialogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract launcher activity built on UnityPlayerActivity; subclasses supply the platform login,
 * social and purchase hooks declared below, and the shared flow here calls getUserId once the
 * server list and resources are ready.
 */
public abstract class Basic extends UnityPlayerActivity {
	/**
	 * Set to this activity in onCreate; the download handlers and FileProvider lookup read it, so
	 * it must not be used before onCreate runs.
	 */
	protected Context ctx;
	private static final String TAG = "Basic";

	public final String CMODE = "release";
	public final String DEBUG = "debug";
	public final String RELEASE = "release";

	/**
	 * Sent to Unity by platform() and getAppInfo, and added as platformId to every stepInfo
	 * request.
	 */
	protected final String PLATFORM = "1283";
	protected String mAppName;

	protected String mGameUserId;
	protected String mGameUserName;

	protected String mPlatformUserId;
	protected String mPlatformUserName;

	protected String mPaycallbackUrl;

	/**
	 * Filled from the "data" array of the server list response; stays null until that response
	 * parses, and is sent to Unity under "servers" on SERVERLIST_SUCCESS.
	 */
	protected JSONArray mServerList = null;

	/**
	 * Parsed from the goods_list string in LoginServer; getShopPropsList dereferences it, so that
	 * call needs a successful login first.
	 */
	protected JSONArray mProductList;

	protected String mCurrentServerUrl = "";

	public String mCurrentServerId;

	protected String mServerListUrl = "";

	private Boolean mCheckUpdate = true;
	protected String helpStr1 = "";
	protected String helpStr2 = "";
	protected String helpStr3 = "";
	protected String helpStr4 = "";
	protected String mPaycallback_key;
	/**
	 * Holds the server's minimum app version, i.e. the part of the "version" field before '|'; the
	 * part after it goes to resVer.
	 */
	protected String mVersionName = "";
	private String mVerNotice = "";
	protected String mVersionDownload = "";
	/**
	 * APK download address from the "app_url" field; downloadPackage fetches it and the "手动更新"
	 * button opens it in a browser.
	 */
	protected String mAppUrl = "";

	protected final String OS = "Android";
	protected final String version = Build.VERSION.RELEASE;

	/**
	 * Message codes for mHandler: SERVERLIST leads to getUserId, LOGIN_SERVER_0 to
	 * getServerUserinfo, SERVERLIST_SUCCESS to the final message to Unity.
	 */
	public static final int SERVERLIST = 0;
	public static final int LOGIN_SERVER_0 = 1;
	public static final int SERVERLIST_SUCCESS = 2;
	public final int UPDATE_VERSION = 0;
	public String deviceId = "";

	/**
	 * Chunk size in bytes for both the APK download and the resource file downloads.
	 */
	private int downBufferLength = 4096;
	/**
	 * Guards downloadPackage against a second concurrent download and is the download loop's
	 * condition; the cancel button clears it to stop the worker thread at its next chunk.
	 */
	private Boolean updating = false;
	/**
	 * Written by the download thread and read by the main-thread handler to compute the progress
	 * percentage.
	 */
	private float fileBytesLoaded = 0;
	private float fileBytesTotal = 0;
	/**
	 * Files directory with a trailing slash, set in onCreate; the APK is saved here as
	 * updateFileName.
	 */
	private String downPath = "";
	private String updateFileName = "update.apk";
	private ProgressDialog progressDialog;
	private HandlerThread mSDKSetupThread;
	private String downNotice;

	/**
	 * Resource root, set in updateVer to filesDir/ixnevio/<package name>; every local resource
	 * path is built under it and isInsideResRoot checks paths against it.
	 */
	public static String fileSDRootPath;
	/**
	 * The part of the "version" field after '|'; appended to fileUrlPath it forms the remote
	 * folder that holds list.settings and the resource files.
	 */
	private String resVer;
	private String fileUrlPath;
	String SDPath;
	/**
	 * Asset folder holding the bundled resources and their list.settings manifest, copied out by
	 * copyData.
	 */
	private String superFileName = "StreamingAssets";
	protected String domail_url;
	/**
	 * Per-user server data from getServerUserinfo; sent to Unity on SERVERLIST_SUCCESS, or an
	 * empty string while null.
	 */
	JSONArray serverUserinfo;

	/**
	 * 切换登录
	 */
	protected abstract void loginChange();

	/**
	 * 显示社交页面
	 */

	protected abstract void showSocial();

	/**
	 * 快速登录
	 */
	protected abstract void quickLogin(String mData);

	/**
	 * 检查登录状态
	 */
	protected abstract void checkLoginStatus();

	/**
	 * 账号登录
	 * 
	 */
	protected abstract void accountLogin(String mData);

	/**
	 * 购买道具 index 道具列表中的index
	 */
	protected abstract void buyCommodityById(String index);

	/**
	 * 获取用户id
	 */
	protected abstract void getUserId(String parmass);

	/**
	 * Sets ctx, downPath and the ANDROID_ID device id before any other step, since serverList,
	 * getAppInfo and stepInfo all read them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ctx = this;
		downPath = getFilesDir().getAbsolutePath() + "/";
		System.out.println("downPath-->" + downPath);
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Shows a blocking progress dialog, then posts to the SERVER_LIST metadata URL with the
	 * installed version attached; the callback drives the version check, the resource update and
	 * the SERVERLIST message.
	 */
	protected void serverList() {
		DialogManager.showProgress(this, "", "加载服务器列表", true, false);
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			String versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			mServerListUrl = appInfo.metaData.getString("SERVER_LIST");
			// Adds the version as a query parameter, e.g. "…/list" becomes "…/list?ver=1.2.0"
			// while "…/list?a=1" becomes "…/list?a=1&ver=1.2.0"; a '?' at index 0 takes the
			// '?ver=' branch.
			if (mServerListUrl.indexOf("?") > 0) {
				mServerListUrl += "&ver=";
			} else {
				mServerListUrl += "?ver=";
			}
			mServerListUrl += URLEncoder.encode(versionName);
			System.out.println("serverListurl: " + mServerListUrl);
			new HttpConnect().post(mServerListUrl, new CallBack() {

				@Override
				public void callBack(String responeText) {
					DialogManager.dismiss();
					System.out.println("serverList: " + responeText);

					try {
						JSONObject web_servers = new JSONObject(responeText);
						BaseHelper.log("mServerListUrl", web_servers.toString());
						mServerList = web_servers.getJSONArray("data");
						domail_url = web_servers.getString("domain_url");
						mVersionName = web_servers.getString("version");
						fileUrlPath = web_servers.getString("android_res_url");
						// Splits e.g. "1.3.0|5" into mVersionName "1.3.0" and resVer "5"; without
						// a '|' resVer keeps its earlier value.
						String[] strs = mVersionName.split("\\|");

						if (strs.length > 1) {
							resVer = strs[1];
							mVersionName = strs[0];
						}
						mAppUrl = web_servers.getString("app_url");
						mVerNotice = web_servers.getString("update_notice");
						BaseHelper.log("服务器列表 mServerList: ",
								mServerList.toString());
						System.out.println("mVersionName-->" + mVersionName);
						System.out.println("versionName-->" + versionName);

						// An installed version older than the server's, e.g. "1.2.9" against
						// "1.3.0", shows the update dialog and stops here, so no SERVERLIST
						// message is sent.
						if (mVersionName == null
								|| compareVersion(versionName, mVersionName) < 0) {

							Basic.this.runOnUiThread(new Runnable() {

								public void run() {
									System.out.println("verError");
									Basic.this.verError(mVersionName);
								}

							});
							return;
						}
						// updateVer does its file and network work inline within this callback; a
						// false result stops the flow, and the failure dialogs DownURLData shows
						// restart it through serverList.
						if (!updateVer(versionName)) {
							System.out.println("break");
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.log(TAG, "获取服务器列表异常");
						sendMessageToUnityPlayer("get_server_list_failed", null);
						Basic.this.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										Basic.this);
								dialog.setMessage("网络连接失败，请重试？");
								dialog.setTitle("提示");
								dialog.setPositiveButton("重试",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												serverList();
												dialog.dismiss();
											}
										});
								dialog.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												Basic.this.finish();
											}
										});
								AlertDialog alertDialog = dialog.create();
								alertDialog.setCancelable(false);
								alertDialog.show();
							}
						});

						return;
					}
					// Reached only after the version check and resource update both pass; mHandler
					// then calls the subclass's getUserId on the main thread.
					mHandler.sendEmptyMessage(SERVERLIST);
				}
			});

			// Returns before the dismiss below because the callback dismisses the dialog itself;
			// only the NameNotFoundException path falls through to it.
			return;
		} catch (PackageManager.NameNotFoundException e) {
			sendMessageToUnityPlayer("get_server_list_failed", "获取服务器列表地址错误");
			e.printStackTrace();
		}
		DialogManager.dismiss();
	}

	/**
	 * Posts to the given login URL, copies user, payment and product fields from the response's
	 * "data" object, and reports auth_sucess with the values Unity needs to enter the game.
	 */
	protected void LoginServer(String urls) {
		DialogManager.showProgress(this, "", "正在登录....", true, false);
		HttpConnect connect = new HttpConnect();
		Log.i("登录Nimbus :", urls);
		connect.post(urls, new CallBack() {

			@Override
			public void callBack(String responeText) {
				DialogManager.dismiss();
				try {
					JSONObject loginJson = new JSONObject(responeText);
					JSONObject dataJsonObject = loginJson.getJSONObject("data");
					mAppName = dataJsonObject.getString("gamename");
					mGameUserId = dataJsonObject.getString("userid");
					mGameUserName = dataJsonObject.getString("nickname");
					mPlatformUserId = dataJsonObject
							.getString("plateform_userid");
					mPaycallbackUrl = dataJsonObject.getString("paycallback");
					String productList = dataJsonObject
							.getString("goods_list");
					String tongjiid = dataJsonObject
							.getString("game_tongji_id");
					// paycallback_key is optional; when the key is missing the field keeps its
					// previous value.
					try {
						mPaycallback_key = dataJsonObject
								.getString("paycallback_key");
					} catch (Exception e) {
					}
					// goods_list arrives as a string holding a JSON array, so it is parsed a
					// second time here.
					mProductList = new JSONArray(productList);

					String gameurl = dataJsonObject.getString("loginurl");
					String game_base_url = dataJsonObject
							.getString("game_base_url");
					JSONObject retuenJson = new JSONObject();
					// Appends platform and OS release, e.g. "…/login?t=1" becomes
					// "…/login?t=1&OS=Android&version=13"; the login URL must already carry a
					// query string for this to form valid parameters.
					retuenJson.put("loginurl", gameurl + "&OS=" + OS
							+ "&version=" + version);
					retuenJson.put("game_base_url", game_base_url);
					retuenJson.put("game_tongji_id", tongjiid);
					retuenJson.put("pushtoken", "1");
					sendMessageToUnityPlayer("auth_sucess",
							retuenJson.toString());
				} catch (JSONException e) {
					BaseHelper.log(TAG, "登录Nimbus服务器异常");
					sendMessageToUnityPlayer("auth_failed", "");
				}
			}
		});
	}

	/**
	 * Sends app name, package, version name, platform and device id to Unity; before login
	 * mPlatformUserId is null, and org.json omits a key whose value is null.
	 */
	protected void getAppInfo() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			JSONObject json = new JSONObject();
			json.put("appName",
					getResources().getString(R.string.app_name));
			json.put("appId", getPackageName());
			json.put("version", info.versionName);
			json.put("platform", PLATFORM);
			json.put("platformUser", mPlatformUserId);
			json.put("deviceId", deviceId);
			sendMessageToUnityPlayer("get_app_info", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a head/body pair as JSON and calls the AndroidSDKManager object's OnGetMessage in
	 * Unity; a null body leaves the "body" key out, and nothing reaches Unity when isDebugMode
	 * returns true.
	 */
	protected void sendMessageToUnityPlayer(String string, String string2) {
		JSONObject json = new JSONObject();
		try {
			json.put("head", string);
			json.put("body", string2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("sendMessageToUnityPlayer", json.toString());
		if (!isDebugMode()) {// 在测试时没有连接unity主体不需要发送消息
			UnityPlayer.UnitySendMessage("AndroidSDKManager", "OnGetMessage",
					json.toString());
		}
	}

	/**
	 * Linear search returning the first element whose Key field equals value, or null; an element
	 * lacking Key makes getString throw.
	 */
	protected JSONObject getJSONObjectByJSONArray(String Key, String value,
			JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONObject appJSON = json.getJSONObject(i);
			if (appJSON.getString(Key).equals(value)) {
				return appJSON;
			}
		}
		return null;
	}

	protected void platform() {
		sendMessageToUnityPlayer("get_platform_success", PLATFORM);
	}

	protected void platformUserId() {
		sendMessageToUnityPlayer("get_platform_userid_success", mPlatformUserId);
	}

	/**
	 * Always false here, so every message goes to Unity; a subclass overriding it with true keeps
	 * messages in the log only.
	 */
	protected Boolean isDebugMode() {
		return false;
	}

	/**
	 * Needs mProductList from a finished LoginServer.
	 */
	protected void getShopPropsList() {
		sendMessageToUnityPlayer("pay_goods_list", mProductList.toString());

	}

	private void openUrl(String URL) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(URL));
		this.startActivity(i);
	}

	/**
	 * Non-cancelable prompt showing the server's update notice; "更新" starts downloadPackage and
	 * "退出" ends the whole process.
	 */
	protected void verError(final String version) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(mVerNotice);
		dialog.setTitle("发现新版本:" + version);
		dialog.setCancelable(false);
		dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadPackage();

			}
		});
		dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		dialog.show();
		return;
	}

	/**
	 * Offers the system settings screen or exits the process.
	 */
	private void netError() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("网络未连接,请设置网络");
		dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("android.settings.SETTINGS");
				Basic.this.startActivityForResult(intent, 0);
			}
		});
		dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		dialog.show();
	}

	/**
	 * Shows a horizontal progress dialog, then downloads mAppUrl on a worker thread; the thread
	 * reports through updateHandler, which updates the dialog and launches the installer when the
	 * file is complete.
	 */
	public void downloadPackage() {
		if (updating)
			return;
		final ProgressDialog downloadDialog = new ProgressDialog(this);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setTitle("正在更新");
		downloadDialog.setProgress(0);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setIndeterminate(false);
		// Cancel only clears updating and hides the dialog; the worker sees the flag at its next
		// loop pass and then sends message 5.
		downloadDialog.setCancelable(true);
		downloadDialog.setButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						updating = false;
						downloadDialog.hide();
					}
				});
		downloadDialog.show();

		// 2: progress, 3: download failed, 4: download finished, 5: cancelled
		final Handler updateHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3: {
					updating = false;
					downloadDialog.hide();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									Basic.this);
							dialog.setMessage("下载新版本失败！");
							dialog.setPositiveButton("重试",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											downloadPackage();
										}
									});
							dialog.setNegativeButton("手动更新",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											openUrl(mAppUrl);
										}
									});
							dialog.show();
						}
					});
					break;
				}
				case 2: {
					// Integer percent, e.g. 1,234,567 of 4,938,268 bytes gives 0.25 × 10000 =
					// 2500, then /100 = 25.
					int progress = (int) (fileBytesLoaded / fileBytesTotal * 10000.f) / 100;
					downloadDialog.setProgress(progress);
					break;
				}
				case 4: {
					updating = false;
					downloadDialog.hide();
					System.out.println("openAPKFile");
					// On Android N and later the APK is shared through a FileProvider URI with
					// authority "<package>.fileProvider" plus a read grant; older versions get a
					// world-readable file URI in a new task. The installer starts only if some
					// activity resolves the intent.
					String filepath = downPath + updateFileName;
					if (filepath != null) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							File apkfile = new File(filepath);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								Uri apkUri = FileProvider
										.getUriForFile(
												ctx,
												ctx.getPackageName()
														+ ".fileProvider",
												apkfile);
								intent.setDataAndType(apkUri,
										"application/vnd.android.package-archive");
							} else {
								apkfile.setReadable(true, false);
								intent.setDataAndType(Uri.fromFile(apkfile),
										"application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}

							if (ctx.getPackageManager()
									.queryIntentActivities(intent, 0).size() > 0) {
								ctx.startActivity(intent);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 5: {
					updating = false;
					downloadDialog.hide();
				}
				}
			}

		};

		// Set before the thread starts, so a second tap on the update button returns early, and
		// the counters restart at zero for each attempt.
		updating = true;
		fileBytesLoaded = 0;
		fileBytesTotal = 0;

		new Thread() {
			public void run() {
				Boolean errorExist = false;
				try {
					URL downUrl = new URL(mAppUrl);
					HttpURLConnection connection = (HttpURLConnection) downUrl
							.openConnection();
					connection.connect();
					fileBytesTotal = connection.getContentLength();
					InputStream inputStream = connection.getInputStream();

					File dirHandle = new File(downPath);
					if (dirHandle.exists() == false) {
						dirHandle.mkdir();
					}
					if (dirHandle.exists() == false) {
						updateHandler.sendEmptyMessage(3);
						return;
					}

					if (dirHandle.exists() == false) {
						dirHandle.mkdir();
					}
					if (dirHandle.exists() == false) {
						updateHandler.sendMessage(updateHandler
								.obtainMessage(3));
						return;
					}
					// Any earlier update.apk is deleted so the new download never appends to stale
					// bytes.
					File downFile = new File(downPath + updateFileName);
					if (downFile.exists() == true) {
						downFile.delete();
					}
					downFile.createNewFile();
					FileOutputStream fileOutputStream = new FileOutputStream(
							downFile);

					byte buffer[] = new byte[downBufferLength];
					int readLength;
					int bufferOffset = 0;
					// Each chunk is written and reported as progress 2; a read returning zero or
					// less ends the loop with message 4, which starts the installer.
					while (updating) {
						readLength = inputStream.read(buffer);
						bufferOffset += readLength;
						fileBytesLoaded = bufferOffset;
						updateHandler.sendMessage(updateHandler
								.obtainMessage(2));
						if (readLength <= 0) {
							updateHandler.sendEmptyMessage(4);
							break;
						}
						fileOutputStream.write(buffer, 0, readLength);
					}
					if (updating == false) {
						updateHandler.sendEmptyMessage(5);
					}
					fileOutputStream.close();
					inputStream.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					errorExist = true;
				} catch (IOException e) {
					e.printStackTrace();
					errorExist = true;
				}
				if (errorExist) {
					updateHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Reports stats steps 15 and 16 around the work, makes sure the resource root exists, re-seeds
	 * it from assets when ver.txt differs from the installed version, then always runs DownURLData
	 * and returns its result.
	 */
	private boolean updateVer(String version) {
		stepInfo("15");
		System.out.println("version name:" + version);
		SDPath = this.getFilesDir().getAbsolutePath();
		fileSDRootPath = SDPath + "/ixnevio/" + this.getPackageName();
		File file = new File(fileSDRootPath);
		if ((!file.exists()) || (!file.isDirectory())) {
			file.mkdirs();
		}
		String filename = (fileSDRootPath + "/ver.txt");
		String saveVer = UpdateAppUtl.readSaveVer(filename);
		if (version.equals(saveVer) == false) {
			// ver.txt is written only after a full copy, so a failed copy is retried on the next
			// launch.
			if (copyData()) {
				UpdateAppUtl.writeSaveVer(filename, version);
			}
		} else {
			System.out.println("ver == saveVer");
		}
		boolean isSuccessUpdate = DownURLData();
		System.out.println("isSuccessUpdate-->" + isSuccessUpdate);
		stepInfo("16");
		return isSuccessUpdate;
	}

	/**
	 * Downloads the remote manifest, queues entries whose local file is missing or whose stored
	 * hash differs, sums their sizes, downloads each one with a percentage dialog, checks its size
	 * and records its hash. A failed manifest download skips all of this and still returns true.
	 */
	private boolean DownURLData() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialogUtl.showProgress(Basic.this.ctx, "正在检测更新....",
						true);
			}
		});
		boolean success = false;
		// E.g. fileUrlPath ending in "/res/" with resVer "5" gives a root ending in "/res/5", with
		// the manifest at "/res/5/list.settings".
		String FILE_ROOT_PATH = this.fileUrlPath + this.resVer;
		String json_url = FILE_ROOT_PATH + "/list.settings";
		String setting_filename = fileSDRootPath + "/URL/setting.txt";
		String update_filename = fileSDRootPath + "/URL/update.txt";
		System.out.println(setting_filename);
		System.out.println(json_url);
		try {
			success = UpdateAppUtl.downfile(this, json_url, setting_filename);
		} catch (Exception e) {
			System.out.println(e);
		}
		this.runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialogUtl.dismiss();
			}
		});
		if (success) {
			try {
				System.out.println("setting path down success");
				this.runOnUiThread(new Runnable() {
					public void run() {
						System.out.println("正在检测更新....dialog");
						ProgressDialogUtl.showProgress(Basic.this.ctx,
								"正在检测更新....", true);
					}
				});
				FileInputStream fis = new FileInputStream(new File(
						setting_filename));
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				String s = null;
				DatabaseManager db = DatabaseManager.getIntence(ctx);
				String insertStr = "";
				File updatefile = new File(update_filename);
				if ((updatefile.isFile()) && (updatefile.exists())) {
					updatefile.delete();
				}
				if (!updatefile.getParentFile().exists()) {
					updatefile.getParentFile().mkdirs();
				}
				updatefile.createNewFile();
				System.out.println("while");
				// collect entries whose local file is missing or whose hash differs
				while (((s = br.readLine()) != null) && !"".equals(s.trim())) {
					System.out.println(s);
					String[] strs = s.split("\\|");
					if (strs.length < 3) {
						continue;
					}
					String hash = strs[1];
					String filename = strs[2];
					System.out.println("hash:" + hash);
					System.out.println("filename:" + filename);

					String local_filename = fileSDRootPath + "/" + filename;
					// Canonical-path check; an entry such as "../x" that resolves outside the
					// resource root is never written.
					if (!isInsideResRoot(local_filename)) {
						continue;
					}

					System.out.println(local_filename);
					System.out.println(new File(local_filename).exists());
					// A file is kept only when it exists and its database hash equals the manifest
					// hash; everything else is queued.
					if (new File(local_filename).exists()) {
						String sqlhash = db.SelectHash(filename);
						if ((sqlhash == null) || ("".equals(sqlhash.trim()))) {
							Log.d("file", filename);
						}
						if (hash.equals(sqlhash)) {
							System.out.println(filename + "===");
							continue;
						}
					}

					// The row is removed before downloading and re-inserted only after a
					// size-checked download, so an interrupted update never leaves a file marked
					// current.
					db.delete(filename.replaceAll("\r|\n", ""));
					insertStr += s + "\n";

				}
				br.close();
				System.out.println("end while");
				// The queue is written to update.txt and re-read below, first to total the sizes,
				// then to drive the downloads.
				UpdateAppUtl.writeSaveUpdata(update_filename, insertStr);
				this.runOnUiThread(new Runnable() {
					public void run() {
						ProgressDialogUtl.dismiss();
					}
				});
				db = DatabaseManager.getIntence(ctx);
				fis = new FileInputStream(new File(update_filename));
				isr = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(isr);
				s = null;
				long filesize = 0;
				// Sums field 3 of each queued line; a line that fails to parse throws to the outer
				// catch, which returns false.
				while (((s = br.readLine()) != null) && !"null".equals(s)
						&& !"".equals(s.trim())) {
					String[] strs = s.split("\\|");
					filesize += Long.parseLong(strs[3]);
				}
				br.close();
				// A zero total means nothing was queued, so no download dialog appears and the
				// method returns true.
				if (filesize != 0) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProgressDialogUtl.showProgress(Basic.this.ctx,
									"更新中....", true);
						}
					});
					fis = new FileInputStream(new File(update_filename));
					isr = new InputStreamReader(fis, "UTF-8");
					br = new BufferedReader(isr);
					int length = 0;
					// The UI is posted only when the integer percent changes, e.g. with 2,000,000
					// bytes queued the first post happens once 20,000 bytes have arrived (1%).
					int shownPercent = 0;
					long bytesLoaded = 0;
					while ((s = br.readLine()) != null
							&& !"".equals(s.trim())) {
						String[] strs = s.split("\\|");
						String hash = strs[1];
						String filename = strs[2];
						long web_filesize = Long.parseLong(strs[3]);

						String local_filename = fileSDRootPath + "/" + filename;
						if (!isInsideResRoot(local_filename)) {
							continue;
						}
						String urlpath = FILE_ROOT_PATH + "/" + filename;
						try {
							File localfile = new File(local_filename);
							// An existing file is deleted before rewriting; for a new file the
							// parent folders are created, and a failure there returns false
							// without a dialog.
							if (localfile.exists()) {
								new File(local_filename).delete();
							} else if (!localfile.getParentFile().exists()) {
								if (!localfile.getParentFile().mkdirs()) {
									return false;
								}
							}
							URL url = new URL(urlpath);
							System.out.println(urlpath);
							URLConnection conn = url.openConnection();
							InputStream inputStream = conn.getInputStream();
							OutputStream os = new FileOutputStream(
									local_filename);

							byte[] buffer = new byte[downBufferLength];
							while ((length = inputStream.read(buffer)) != -1) {
								os.write(buffer, 0, length);
								bytesLoaded += length;
								final int fp = (int) (bytesLoaded * 100L / filesize);
								if (fp != shownPercent) {
									this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ProgressDialogUtl.setMessage(fp
													+ "%");
										}
									});
									shownPercent = fp;
								}
							}
							os.close();
							inputStream.close();

							long local_filesize = getFileSizes(new File(
									local_filename));
							System.out.println("web_filesize:" + web_filesize);
							System.out.println("localfilesize:" + local_filesize);

							// Compares the downloaded size with the manifest size; a mismatch
							// shows a dialog whose confirm reruns serverList from the start and
							// whose cancel finishes the activity.
							if (local_filesize != web_filesize) {
								this.runOnUiThread(new Runnable() {
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												Basic.this);
										builder.setMessage("资源更新未完成，请重试,如果依然无法更新，请换个网络环境再试!");
										builder.setTitle("提示");
										builder.setPositiveButton(
												"确认",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

														Basic.this
																.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		ProgressDialogUtl
																				.dismiss();
																	}
																});
														serverList();
													}
												});
										builder.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														Basic.this.finish();
													}
												});
										AlertDialog alertDialog = builder
												.create();
										alertDialog
												.setCanceledOnTouchOutside(false);
										alertDialog.show();
									}
								});
								return false;
							}

						} catch (final Exception e) {
							this.runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											Basic.this);
									builder.setMessage("网络连接错误？确认继续？");
									builder.setTitle("提示");
									builder.setPositiveButton(
											"确认",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();

													Basic.this
															.runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	ProgressDialogUtl
																			.dismiss();
																}
															});

													Basic.this.serverList();
												}
											});
									builder.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													Basic.this.finish();
												}
											});
									AlertDialog alertDialog = builder.create();
									alertDialog.setCanceledOnTouchOutside(false);
									alertDialog.show();
								}
							});
							return false;
						}

						ContentValues values = new ContentValues();
						values.put("file", filename);
						values.put("hash", hash);
						// v is 1 for a file fetched from the server, while copyData records
						// bundled files with v 0.
						values.put("v", 1);

						db.insert(values);
					}
					br.close();

					this.runOnUiThread(new Runnable() {
						public void run() {
							System.out.println("dismiss....dialog");
							ProgressDialogUtl.dismiss();
						}
					});
				}
			} catch (Exception e) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						System.out.println("dismiss....dialog Exception");
						ProgressDialogUtl.dismiss();
					}
				});
				return false;
			}
		}

		return true;
	}

	/** Compares dotted versions part by part, numbers as numbers. */
	private static int compareVersion(String a, String b) {
		// Missing parts count as "0", so "1.2" equals "1.2.0"; numeric parts compare by value
		// ("1.10" > "1.9"), while any non-numeric pair compares as strings ("2a" < "2b"). A
		// negative result means a is older.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p)
					.compareTo(new BigInteger(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Both paths are made canonical to resolve ".." and links; the target must start with root
	 * plus a separator, which rejects the root itself and siblings like "<root>2/x". An I/O error
	 * counts as outside.
	 */
	private boolean isInsideResRoot(String path) {
		try {
			String base = new File(fileSDRootPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A missing file counts as zero bytes.
	 */
	public long getFileSizes(File f) throws Exception {
		long size = 0L;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		} else {
			System.out.println("文件不存在");
		}
		return size;
	}

	/**
	 * Deletes the resource root and every database row, counts the bundled manifest's lines to
	 * size the progress dialog, then copies each listed asset into the root and records its hash
	 * with v 0. Any exception is swallowed and returns false.
	 */
	private boolean copyData() {
		FileOperationUtil.deleteDirectory(fileSDRootPath);
		System.out.println("copyData");

		DatabaseManager db = DatabaseManager.getIntence(ctx);
		db.deleteAll();
		try {

			InputStream inputStream = this.getResources().getAssets()
					.open(superFileName + "/list.settings");
			if (inputStream != null) {
				System.out.println("setting inputstream ! = null");
				InputStreamReader isr = new InputStreamReader(inputStream,
						"UTF-8");
				BufferedReader br = new BufferedReader(isr);

				// Starts at 1, so three manifest lines give a total of 4; i also starts at 1 and
				// reaches 4 after the third file, which closes the dialog.
				int filesize = 1;
				String s = null;
				while ((s = br.readLine()) != null) {
					filesize++;
				}
				br.close();
				final int finalFileSize = filesize;
				this.runOnUiThread(new Runnable() {
					public void run() {
						ProgressDialogUtl.showProgress(Basic.this.ctx,
								"第一次启动较慢，请耐心等待（不消耗流量）\n", finalFileSize, true);
					}
				});

				InputStream inputStream2 = this.getResources().getAssets()
						.open(superFileName + "/list.settings");

				InputStreamReader isr2 = new InputStreamReader(inputStream2,
						"UTF-8");
				br = new BufferedReader(isr2);
				s = null;
				int i = 1;
				while (((s = br.readLine()) != null) && !"".equals(s.trim())) {
					String[] strs = s.split("\\|");
					String hash = strs[1];
					String filename = strs[2];
					UpdateAppUtl.copyFile(this.getResources().getAssets()
							.open(superFileName + "/" + filename), fileSDRootPath
							+ "/" + filename, true);
					i++;
					ContentValues values = new ContentValues();
					values.put("file", filename);
					values.put("hash", hash);
					values.put("v", 0);
					db.insert(values);
					final int finalI = i;
					this.runOnUiThread(new Runnable() {
						public void run() {
							if (finalI >= finalFileSize) {
								ProgressDialogUtl.dismiss();
							} else {
								ProgressDialogUtl.setMessage(finalI);
							}
						}
					});
				}
				br.close();
				return true;
			} else {
				System.out.println("setting inputstream  == null");
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sends every database row to Unity as one string.
	 */
	public void updateInfoBasic() {
		String data = DatabaseManager.getIntence(ctx).SelectAll()
				.toString();
		sendMessageToUnityPlayer("data_sucess", data);
	}

	/**
	 * Runs on the main looper, so subclass login hooks and the final Unity message always run on
	 * the UI thread whichever thread posted the code.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVERLIST:
				getUserId("1");
				break;
			case LOGIN_SERVER_0:
				getServerUserinfo();
				break;
			case SERVERLIST_SUCCESS:
				JSONObject data = new JSONObject();
				try {
					// The trailing slash lets Unity append the manifest's relative file names
					// directly.
					data.put("resroot", fileSDRootPath + "/");
					data.put("servers", mServerList);
					if (null != serverUserinfo) {
						data.put("serverUserinfo", serverUserinfo);
					} else {
						data.put("serverUserinfo", "");
					}
					System.out.println("serverUserinfo:" + serverUserinfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendMessageToUnityPlayer("get_server_list_sucess",
						data.toString());
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Fire-and-forget stats request carrying device id, client time in milliseconds, URL-encoded
	 * app name, step and platform; the response is ignored.
	 */
	public void stepInfo(String step) {
		HttpConnect connect = new HttpConnect();
		String client_time = System.currentTimeMillis() + "";
		String gameName = this.getString(R.string.app_name);

		String startApkInfoUrl = "http://stats.example?device_id="
				+ deviceId
				+ "&client_time="
				+ client_time
				+ "&game_name="
				+ URLEncoder.encode(gameName) + "&step=" + step + "&platformId="
				+ PLATFORM;
		System.out.println(startApkInfoUrl);
		connect.post(startApkInfoUrl, new CallBack() {

			@Override
			public void callBack(String responeText) {

			}
		});
	}

	/**
	 * Requests per-user server info from the GET_SERVERUSERINFO_LIST metadata URL with the
	 * platform user id, and always finishes by posting SERVERLIST_SUCCESS.
	 */
	protected void getServerUserinfo() {
		DialogManager.showProgress(this, "", "正在获得用户信息....", true, false);
		String tmpurl = null;
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);

			tmpurl = appInfo.metaData.getString("GET_SERVERUSERINFO_LIST");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String getUserinfoUrl = tmpurl + "?userid=" + mPlatformUserId;
		HttpConnect connect = new HttpConnect();

		System.out.println("getUserinfoUrl-->" + getUserinfoUrl);

		connect.post(getUserinfoUrl, new CallBack() {

			@Override
			public void callBack(String responeText) {
				DialogManager.dismiss();

				System.out.println(responeText);

				try {
					// A response that is not a JSON array leaves serverUserinfo unchanged, and the
					// server list is still sent to Unity.
					serverUserinfo = new JSONArray(responeText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(SERVERLIST_SUCCESS);
			}
		});

	}

}
