/*
 * Keeps one report's fields in a single JSON object and two event arrays beside it. Events wait in
 * events, flushEvents moves them to pendingEvents, and sendPendingEvents logs that array and then
 * empties it. properties is final and never replaced, so getProperties hands out the live object
 * that later setter calls keep changing.
 */
package com.brivivia.sdk.common.statistic.thinking.properties;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report's property set, and the events queued on it. The setters each put one key; the
 * event calls never touch a key that a setter put.
 */
public class EventProperties {
    private static final String TAG = "EventProperties";
    private final JSONObject properties = new JSONObject();
    private JSONArray events = new JSONArray();
    private JSONArray pendingEvents = new JSONArray();

    /**
     * Each setter replaces the key's earlier value, and a null argument removes the key instead of
     * storing JSON null, which is how an absent account id leaves account_id out of a report.
     */
    public void setAppVersion(String appVersion) throws JSONException {
        properties.put("app_version", appVersion);
    }

    public void setAppVersionCode(String appVersionCode) throws JSONException {
        properties.put("app_version_code", appVersionCode);
    }

    public void setChannel(String channel) throws JSONException {
        properties.put("channel", channel);
    }

    public void setPlatformId(String platformId) throws JSONException {
        properties.put("platform_id", platformId);
    }

    public void setUserId(String userId) throws JSONException {
        properties.put("user_id", userId);
    }

    public void setCategory(String category) throws JSONException {
        properties.put("category", category);
    }

    public void setAccountId(String accountId) throws JSONException {
        properties.put("account_id", accountId);
    }

    public void setSdkVersionCode(String sdkVersionCode) throws JSONException {
        properties.put("sdk_version_code", sdkVersionCode);
    }

    /** Starts the set's event state anew: nothing queued, nothing pending; the properties stay. */
    public void resetProperties() {
        // Replacing both arrays drops anything queued or pending without logging it.
        events = new JSONArray();
        pendingEvents = new JSONArray();
    }

    /** Moves the queued events to the pending ones. */
    public void flushEvents() throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            pendingEvents.put(events.get(i));
        }
        // The queue is emptied after copying so that a second flush does not move the same events
        // again.
        clearEvents();
    }

    /** Drops the queued events. */
    public void clearEvents() {
        events = new JSONArray();
    }

    /** Sends the pending events; no statistics service runs here, so they go to the log. */
    public void sendPendingEvents() throws JSONException {
        // Events are logged in the order they were flushed.
        for (int i = 0; i < pendingEvents.length(); i++) {
            Log.i(TAG, pendingEvents.get(i).toString());
        }
        // Replaced after logging, so a second call with nothing flushed in between logs nothing.
        pendingEvents = new JSONArray();
    }

    /**
     * This is the set's own object, not a copy: changes a caller makes show up in the report.
     */
    public JSONObject getProperties() {
        return properties;
    }
}
