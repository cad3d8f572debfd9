/*
 * Logs the JSON text of each submitted property set at info level, one line per call, under the
 * tag below.
 */
package com.brivivia.sdk.common.statistic.thinking;

import android.util.Log;

import com.brivivia.sdk.common.statistic.thinking.properties.PresetEventProperties;

/**
 * Hands finished property sets on. No statistics service runs in this program, so each
 * submission is written to the log under this class's tag, one line each.
 */
public class ThinkingStatistics {
    /**
     * MainActivityTest and UnityHostExample read the reports back from the log by this tag, so
     * renaming it breaks them.
     */
    private static final String TAG = "ThinkingStatistics";

    public static void submitProperties(PresetEventProperties preset) {
        Log.i(TAG, preset.getProperties().toString());
    }
}
