/*
 * Stand-in for the Tencent MTA analytics service, which no reachable registry serves: it sends
 * nothing and logs each event with its properties under the tag StatService.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
    private static final String TAG = "StatService";

    public static void startStatService(Context context, String appKey, String sdkVersion)
            throws MtaSDkException {
        Log.i(TAG, "start " + appKey + " " + sdkVersion);
    }

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        Log.i(TAG, event + " " + properties);
    }
}
