package com.garveno.garveno.util;

/**
 * 日志打印类，通过类 LogConfig 控制 全局打印
 *
 * <p>共有四个 打印日志的方法。
 *
 * @see LogConfig#level
 */
public class Logger {

    /**
     * 以 ERROR 等级 打印时间，用于快速简易调试
     *
     * @param tag 打印的TAG标签，用于过滤
     */
    public static void logErrorWithTime(final String tag) {
        // Prints at any level up to android.util.Log.ERROR, the default level included.
        if (LogConfig.enabled && (LogConfig.level <= android.util.Log.ERROR)) {
            android.util.Log.e(tag, Long.toString(System.currentTimeMillis()));
        }
    }


    public static void logVerbose(final String tag, final String msg) {
        // LogConfig.level holds android.util.Log constants, where VERBOSE is 2, DEBUG 3 and INFO 4.
        if (LogConfig.enabled && (LogConfig.level <= android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void logDebug(final String tag, final String msg) {
        if (LogConfig.enabled && LogConfig.level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void logInfo(final String tag, final String msg) {
        if (LogConfig.enabled && LogConfig.level <= android.util.Log.INFO) {
            android.util.Log.i(tag, msg);
        }
    }
}
