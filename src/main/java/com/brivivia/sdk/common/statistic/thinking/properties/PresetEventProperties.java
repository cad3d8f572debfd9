/*
 * Builds one-off sets of preset event properties and hands them to ThinkingStatistics for
 * submission. Each instance wraps a single EventProperties object, and every instance method
 * forwards straight to it, so the wrapper keeps no state of its own. The static report methods
 * create a fresh instance per call, fill it from UserManager, AppUtils, SdkConfig and
 * ChannelUtils, then submit it. Exceptions are caught and printed, so callers never see a failure.
 */
package com.brivivia.sdk.common.statistic.thinking.properties;

import android.text.TextUtils;

import com.brivivia.sdk.common.core.SdkConfig;
import com.brivivia.sdk.common.statistic.thinking.ThinkingStatistics;
import com.brivivia.sdk.common.user.UserManager;
import com.brivivia.sdk.common.utils.AppUtils;
import com.brivivia.sdk.common.utils.ChannelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetEventProperties {
    /**
     * Public and final, so callers can reach the wrapped EventProperties directly, but the
     * reference cannot be replaced after construction.
     */
    public final EventProperties props;

    public PresetEventProperties() {
        props = new EventProperties();
    }

    public void setAppVersion(String appVersion) throws JSONException {
        props.setAppVersion(appVersion);
    }

    public void setAppVersionCode(String appVersionCode) throws JSONException {
        props.setAppVersionCode(appVersionCode);
    }

    public void setChannel(String channel) throws JSONException {
        props.setChannel(channel);
    }

    public void setPlatformId(String platformId) throws JSONException {
        props.setPlatformId(platformId);
    }

    public void setUserId(String userId) throws JSONException {
        props.setUserId(userId);
    }

    public void setCategory(String category) throws JSONException {
        props.setCategory(category);
    }

    public void setAccountId(String accountId) throws JSONException {
        props.setAccountId(accountId);
    }

    public void setSdkVersionCode(String sdkVersionCode) throws JSONException {
        props.setSdkVersionCode(sdkVersionCode);
    }

    public void clearEvents() throws JSONException {
        props.clearEvents();
    }

    public void resetProperties() throws JSONException {
        props.resetProperties();
    }

    public void flushEvents() throws JSONException {
        props.flushEvents();
    }

    public void sendPendingEvents() throws JSONException {
        props.sendPendingEvents();
    }
    public JSONObject getProperties(){
        return props.getProperties();
    }

    /** Reports only the account id, when a user account is available. */
    public static void reportLogin() {
        try {
            String accountId = UserManager.getAccountId();
            // TextUtils.isEmpty treats null and an empty string alike, so either one skips the
            // submission entirely.
            if(!TextUtils.isEmpty(accountId)){
                PresetEventProperties preset = new PresetEventProperties();
                preset.setAccountId(accountId);
                ThinkingStatistics.submitProperties(preset);
            }
        }catch (Exception e){
               e.printStackTrace();
        }
    }

    public static void reportGameEvent() {
        // This method and reportBox differ only in the fixed category label they pass to
        // reportCategory.
        reportCategory("游戏");
    }

    public static void reportBox() {
        reportCategory("盒子");
    }

    public static void reportCategory(String categoryStr) {
        // One try block covers every step, so a JSONException from any setter abandons the whole
        // report and nothing is submitted.
        try {
            PresetEventProperties preset = new PresetEventProperties();
            preset.setUserId(AppUtils.getUserId() + "");
            // Both version values are fixed literals passed as text, not read from the installed
            // package.
            preset.setAppVersion("3.2.63");
            preset.setAppVersionCode("3263");
            preset.setPlatformId(String.valueOf(SdkConfig.getPlatformId()));
            // The channel is set only when non-empty, so a missing channel leaves that field unset
            // instead of blank.
            if (!TextUtils.isEmpty(ChannelUtils.getChannel())) {
                preset.setChannel(ChannelUtils.getChannel());
            }
            preset.setCategory(categoryStr);
            preset.setSdkVersionCode(String.valueOf(AppUtils.getSdkVersionCode()));
            String accountId = UserManager.getAccountId();
            if(!TextUtils.isEmpty(accountId)){
                preset.setAccountId(accountId);
            }
            // Reset, flush, clear and send run on this instance's properties in this order, and
            // only then is the instance submitted.
            preset.resetProperties();
            preset.flushEvents();
            preset.clearEvents();
            preset.sendPendingEvents();
            ThinkingStatistics.submitProperties(preset);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
