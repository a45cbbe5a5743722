/*
 * Debug helpers that write traffic figures through Logger when LogConfig.enabled is set.
 * logAllFlows totals the tracker's per-uid counters by network (mobile, wifi, other) and by
 * direction, logging each total both as raw bytes and through FlowTool.formatBytes. logFlow writes
 * one AddFlow as a single whitespace-separated row. Every line goes out through Logger.logInfo,
 * which also checks LogConfig.level, so with the default ERROR level nothing prints even when
 * enabled is true.
 */
package com.garveno.garveno.util;

import com.garveno.garveno.TrafficTracker;
import com.garveno.garveno.base.FlowTool;
import com.garveno.garveno.uidflow.AddFlow;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FlowLogger {

    public static void logAllFlows(TrafficTracker tracker) {
        if (LogConfig.enabled) {
            long allMobile = 0;
            long allDownMobile = 0;
            long allUpMobile = 0;
            long allWifi = 0;
            long allDownWifi = 0;
            long allUpWifi = 0;
            long allOther = 0;
            long allDownOther = 0;
            long allUpOther = 0;
            // Each "all" total adds down and up for its network, so allMobile equals allDownMobile
            // + allUpMobile, and likewise for wifi and other.
            for (Integer k : tracker.getUidFlows().keySet()) {
                allMobile += tracker.getUidFlows().get(k).getDownMobile() + tracker.getUidFlows().get(k).getUpMobile();
                allDownMobile += tracker.getUidFlows().get(k).getDownMobile();
                allUpMobile += tracker.getUidFlows().get(k).getUpMobile();
                allWifi += tracker.getUidFlows().get(k).getDownWifi() + tracker.getUidFlows().get(k).getUpWifi();
                allDownWifi += tracker.getUidFlows().get(k).getDownWifi();
                allUpWifi += tracker.getUidFlows().get(k).getUpWifi();
                allOther += tracker.getUidFlows().get(k).getDownOther() + tracker.getUidFlows().get(k).getUpOther();
                allDownOther += tracker.getUidFlows().get(k).getDownOther();
                allUpOther += tracker.getUidFlows().get(k).getUpOther();
            }

            // Each figure is logged twice under the same tag, first as exact bytes and then in the
            // 1000-based units from formatBytes.
            Logger.logInfo("mobile flow - all", Long.toString(allMobile) + "B");
            Logger.logInfo("mobile flow - all", FlowTool.formatBytes(allMobile));
            Logger.logInfo("mobile flow - down", Long.toString(allDownMobile) + "B");
            Logger.logInfo("mobile flow - down", FlowTool.formatBytes(allDownMobile));
            Logger.logInfo("mobile flow - up", Long.toString(allUpMobile) + "B");
            Logger.logInfo("mobile flow - up", FlowTool.formatBytes(allUpMobile));

            Logger.logInfo("wifi flow - all", Long.toString(allWifi) + "B");
            Logger.logInfo("wifi flow - all", FlowTool.formatBytes(allWifi));
            Logger.logInfo("wifi flow - down", Long.toString(allDownWifi) + "B");
            Logger.logInfo("wifi flow - down", FlowTool.formatBytes(allDownWifi));
            Logger.logInfo("wifi flow - up", Long.toString(allUpWifi) + "B");
            Logger.logInfo("wifi flow - up", FlowTool.formatBytes(allUpWifi));

            Logger.logInfo("other flow - all", Long.toString(allOther) + "B");
            Logger.logInfo("other flow - all", FlowTool.formatBytes(allOther));
            Logger.logInfo("other flow - down", Long.toString(allDownOther) + "B");
            Logger.logInfo("other flow - down", FlowTool.formatBytes(allDownOther));
            Logger.logInfo("other flow - up", Long.toString(allUpOther) + "B");
            Logger.logInfo("other flow - up", FlowTool.formatBytes(allUpOther));
        }
    }

    public static void logFlow(String description, AddFlow addFlow) {
        if (LogConfig.enabled) {
            // getUpdateTime is read as epoch milliseconds and shown in the device's default time
            // zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String log;
            // The column order is uid, update time, download wifi, mobile and other, upload wifi,
            // mobile and other, getAllBytes, begin and end net, begin and end type, interval, then
            // package name.
            log = addFlow.getAppUid() + "    "
                    + dateFormat.format(new Date(addFlow.getUpdateTime())) + "        "
                    + addFlow.getDownWifi() + "     " + addFlow.getDownMobile() + "     "
                    + addFlow.getDownOther() + "     "
                    + addFlow.getUpWifi() + "      " + addFlow.getUpMobile() + "     "
                    + addFlow.getUpOther() + "     "
                    + addFlow.getAllBytes() + "        "
                    + addFlow.getBeginNet() + "        " + addFlow.getEndNet() + "     "
                    + addFlow.getBeginType() + "        " + addFlow.getEndType() + "     "
                    + addFlow.getIntevalTime() + "毫秒流量        " + addFlow.getAppPackname();
            Logger.logInfo(description, log);
        }
    }
}
