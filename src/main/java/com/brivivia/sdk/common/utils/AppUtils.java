/*
 * Holds a process-wide user id set at startup; getSdkVersionCode gives the running Android API
 * level, not an app version.
 */
package com.brivivia.sdk.common.utils;

import android.os.Build;

public class AppUtils {
    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static int getSdkVersionCode() {
        return Build.VERSION.SDK_INT;
    }
}
