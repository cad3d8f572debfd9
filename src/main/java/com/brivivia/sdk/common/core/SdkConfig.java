/*
 * Holds the process-wide platform id in one static field; it is zero until set.
 */
package com.brivivia.sdk.common.core;

public class SdkConfig {
    private static int platformId;

    public static void setPlatformId(int id) {
        platformId = id;
    }

    public static int getPlatformId() {
        return platformId;
    }
}
