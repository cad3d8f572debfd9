/*
 * Holds the process-wide channel name, which stays null until it is set.
 */
package com.brivivia.sdk.common.utils;

public class ChannelUtils {
    private static String channel;

    public static void setChannel(String name) {
        channel = name;
    }

    public static String getChannel() {
        return channel;
    }
}
