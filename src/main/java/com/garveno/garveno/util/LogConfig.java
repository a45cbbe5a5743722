/*
 * Global logging switches: enabled gates all output, and level is the minimum android.util.Log
 * priority.
 */
package com.garveno.garveno.util;

/*
日志类配置类，控制是否打印日志
 */
public class LogConfig {
    public  static boolean     enabled = false;
    public  static int         level   = android.util.Log.ERROR;
}
