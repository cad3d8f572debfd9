/*
 * Game activity for one platform build: onCreate fills the statistics config (platform id, device
 * user id, manifest channel) and reports the game start, and the Basic hooks that Unity calls are
 * answered through PlatformSdk. Every login hook runs signIn first, which stores the platform user
 * in mPlatformUserId and UserManager and reports the login, and only then goes on in Basic.
 */
package com.ssjh05uu;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brivivia.sdk.common.core.SdkConfig;
import com.brivivia.sdk.common.statistic.thinking.properties.PresetEventProperties;
import com.brivivia.sdk.common.user.UserManager;
import com.brivivia.sdk.common.utils.AppUtils;
import com.brivivia.sdk.common.utils.ChannelUtils;
import com.ixnevio.gamecenter.Basic;
import com.platform.sdk.PlatformSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Basic {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PLATFORM must be a decimal integer, or parseInt throws here.
		SdkConfig.setPlatformId(Integer.parseInt(PLATFORM));
		AppUtils.setUserId(deviceId);
		try {
			// The channel comes from the CHANNEL entry of the application's manifest meta-data.
			ChannelUtils.setChannel(getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// This runs after the setters above, so the game-start report carries their values.
		PresetEventProperties.reportGameEvent();
	}

	/** Signs in through the platform, or takes the user already signed in. */
	private void signIn() {
		// A user who is already signed in is reused; login runs only when there is none.
		String userId = PlatformSdk.currentUser();
		if (userId == null) {
			userId = PlatformSdk.login(this);
		}
		mPlatformUserId = userId;
		UserManager.setAccountId(userId);
		PresetEventProperties.reportLogin();
	}

	@Override
	protected void getUserId(String parmass) {
		signIn();
		mHandler.sendEmptyMessage(LOGIN_SERVER_0);
	}

	@Override
	protected void quickLogin(String mData) {
		signIn();
		platformUserId();
	}

	@Override
	protected void accountLogin(String mData) {
		signIn();
		platformUserId();
	}

	@Override
	protected void checkLoginStatus() {
		signIn();
		platformUserId();
	}

	@Override
	protected void loginChange() {
		// Signing out and clearing the account first makes signIn take the login path instead of
		// reusing the old user.
		PlatformSdk.logout();
		UserManager.setAccountId(null);
		signIn();
		platformUserId();
	}

	@Override
	protected void showSocial() {
		PlatformSdk.showSocial(this);
	}

	@Override
	protected void buyCommodityById(String index) {
		boolean paid = false;
		try {
			// Finds the goods whose id equals index in mProductList; null means no such goods,
			// which counts as unpaid without calling pay.
			JSONObject goods = getJSONObjectByJSONArray("id", index, mProductList);
			paid = goods != null && PlatformSdk.pay(this, goods, mPaycallbackUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unity gets the requested id as the body, and a JSON error also ends in pay_failed.
		sendMessageToUnityPlayer(paid ? "pay_sucess" : "pay_failed", index);
	}
}
