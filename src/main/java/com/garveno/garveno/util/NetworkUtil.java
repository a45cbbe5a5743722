/*
 * Reports the active network as one of the NETWORK_* codes, read from the ConnectivityManager's
 * active NetworkInfo. The no-argument form depends on MyApplication.onCreate having stored the
 * Context.
 */
package com.garveno.garveno.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garveno.garveno.base.MyApplication;

public class NetworkUtil {
    public static final int NETWORK_NULL                    = 0;
    public static final int NETWORK_WIFI                    = 1;
    public static final int NETWORK_MOBILE                  = 1 << 5;

    /**
     * 获取网络类型，返回值分别为
     * <p> 0  :  NETWORK_NULL         无可用网络
     * <p> 1  :  NETWORK_WIFI         WIFI网络
     * <p> 32 :  NETWORK_MOBILE       数据网络
     * <p> -1 :  其他网络类型
     *
     * @return  网络类型
     */
    public static int getNetworkType() {
        return getNetworkType(MyApplication.getAppContext());
    }

    /**
     * 获取网络类型，返回值分别为
     * <p> 0  :  NETWORK_NULL         无可用网络
     * <p> 1  :  NETWORK_WIFI         WIFI网络
     * <p> 32 :  NETWORK_MOBILE       数据网络
     * <p> -1 :  其他网络类型
     *
     * @param context    安卓应用上下文
     * @return           网络类型
     */
    public static int getNetworkType(Context context) {
        // This starts as NETWORK_NULL, so a missing service and an unavailable or absent active
        // network both report no network.
        int networkType = NETWORK_NULL;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return networkType;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return networkType;
        }

        // The match is on the type name string; any name other than WIFI or MOBILE gives -1.
        String name = networkInfo.getTypeName();
        if (name.equals("WIFI")) {
            networkType = NETWORK_WIFI;
        } else if (name.equals("MOBILE")) {
            networkType = NETWORK_MOBILE;
        } else {
            networkType = -1;
        }
        return networkType;
    }

}
