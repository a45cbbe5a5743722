/*
 * Computes the epoch millisecond at which the current day began in a fixed UTC+8 zone, logging
 * intermediate values when logging is enabled. The offset comes from getTimezoneHours, not from
 * the device setting.
 */
package com.garveno.garveno.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    /**
     * @return zero time of the current day in the UTC+8 time zone.
     */
    public static long getDayStartMillis() {
        int timezone = getTimezoneHours();
        long currentTime = System.currentTimeMillis();
        if (LogConfig.enabled) {
            Logger.logInfo("current", Long.toString(currentTime));
            Logger.logInfo("current ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTime)));
        }

        // This is the number of milliseconds since the last UTC midnight.
        long utcTime = (currentTime)%(24 * 3600 * 1000);
        if (LogConfig.enabled) {
            Logger.logInfo("utcTime", Long.toString(utcTime));
            Logger.logInfo("utcTime", Long.toString(utcTime/(3600*1000)) + ":" +
                    Long.toString(utcTime%(3600*1000)/(60*1000)) + ":" +
                    Long.toString(utcTime%(60*1000)/1000) + ":" +
                    Long.toString(utcTime%(1000)));
            Logger.logInfo("timeZone time", new SimpleDateFormat("HH:mm:ss").format(new Date(utcTime)));
        }

        long utcZero = currentTime - utcTime;
        if (LogConfig.enabled) {
            Logger.logInfo("utcZero", Long.toString(utcZero));
            Logger.logInfo("timeZone zero", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utcZero)));
        }

        // Adding the offset shows whether the UTC+8 date is already ahead. At 17:00 UTC the
        // quotient is 1, giving utcZero + 24h - 8h; at 02:00 UTC it is 0, giving utcZero - 8h.
        // Both results are local midnight.
        utcZero = (utcTime + timezone*3600*1000)/(24 * 3600 * 1000)*(24 * 3600 * 1000) + utcZero - timezone*3600*1000;
        if (LogConfig.enabled) {
            Logger.logInfo("zero", Long.toString(utcZero));
            Logger.logInfo("zeroZone", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utcZero)));
        }

        return utcZero;
    }

    public static int getTimezoneHours() {
        if (LogConfig.enabled) {
            Logger.logInfo("timezone number", Integer.toString(8));
        }
        // The eight-hour offset is fixed.
        return 8;

    }
}
