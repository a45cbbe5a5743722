/*
 * Turns a per-uid traffic map into the sorted slice lists that FlowAnnularView draws, and formats
 * byte counts with decimal units for its labels. collectTopApps sums the chosen download counter
 * and sorts entries by it in descending order. It then walks them once, giving each app at or
 * above minPercent its own entry and folding every smaller app into one trailing entry. The caller
 * owns both output lists, which are cleared and filled in place; every early return leaves them
 * empty.
 */
package com.garveno.garveno.base;

import com.garveno.garveno.uidflow.AddFlow;
import com.garveno.garveno.util.FlowLogger;
import com.garveno.garveno.util.LogConfig;
import com.garveno.garveno.util.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.garveno.garveno.base.FlowAnnularView.TYPE_ALL;
import static com.garveno.garveno.base.FlowAnnularView.TYPE_MOBILE;
import static com.garveno.garveno.base.FlowAnnularView.TYPE_NONE;
import static com.garveno.garveno.base.FlowAnnularView.TYPE_WIFI;

public class FlowTool {

    /**
     * 提供格式化方法 formatBytes ， 用于显示带单位的流量
     *
     * @param bytes 流量需要显示的值
     * @return 对应流量的显示。超过1000，显示数值和单位
     */
    public static String formatBytes(long bytes) {
        // Units step by 1000, not 1024, and each test is strict, so exactly 1000 bytes prints
        // 1000B. Values of 100 or more in a unit drop the decimal: 1,500 gives 1.5K, 2,345,678
        // gives 2.3M and 123,456,789 gives 123M. Zero and negative counts fall to the byte branch,
        // as in -5B.
        String unit;
        // 保留一位小数
        DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
        //保留整数
        DecimalFormat integerFormat = new DecimalFormat("0");
        // The terabyte bound needs a long literal because 10^12 exceeds the int range; 1000 * 1000
        // * 1000 still fits in an int.
        if (bytes > 1000L * 1000 * 1000 * 1000) {
            // TB
            double flow = (double) bytes / (1000L * 1000 * 1000 * 1000);
            if (flow >= 100) {
                unit = integerFormat.format(flow);
                unit += "T";
            } else {
                unit = oneDecimalFormat.format(flow);
                unit += "T";
            }
        } else if (bytes > 1000 * 1000 * 1000) {
            // GB
            double flow = (double) bytes / (1000 * 1000 * 1000);
            if (flow >= 100) {
                unit = integerFormat.format(flow);
                unit += "G";
            } else {
                unit = oneDecimalFormat.format(flow);
                unit += "G";
            }
        } else if (bytes > 1000 * 1000) {
            // MB
            double flow = (double) bytes / (1000 * 1000);
            if (flow >= 100) {
                unit = integerFormat.format(flow);
                unit += "M";
            } else {
                unit = oneDecimalFormat.format(flow);
                unit += "M";
            }
        } else if (bytes > 1000) {
            // KB
            double flow = (double) bytes / 1000;
            if (flow >= 100) {
                unit = integerFormat.format(flow);
                unit += "K";
            } else {
                unit = oneDecimalFormat.format(flow);
                unit += "K";
            }
        } else {
            unit = Long.toString(bytes);
            unit += "B";
        }

        return unit;
    }

    /**
     * 对获取的数据按流量大小排序，占比不小于 minPercent 的应用各自记入返回列表，
     * 其余应用的流量累加为最后一项“其他”。
     * 流量放入 flows 代表的流量列表中，
     * 对应的包名放入 packageNames 列表
     *
     * @param allFlows     各应用的流量数据
     * @param typeFlow     流量类型：全部，仅WiFi， 仅移动网络
     * @param flows        收集到的流量
     * @param packageNames 流量对应的APP包名
     * @param minPercent   单独成块的最小流量比例
     */
    public static void collectTopApps(Map<Integer, AddFlow> allFlows,
                                      final List<Long> flows,
                                      List<String> packageNames,
                                      final int typeFlow,
                                      float minPercent) {
        // Null input or TYPE_NONE yields empty lists.
        if (allFlows == null || TYPE_NONE == typeFlow) {
            packageNames.clear();
            flows.clear();
            return;
        }

        /**
         * 统计所有流量总和
         */
        Long allFlowsSum = 0L;
        // Only download counters are summed and compared, never uploads. An empty map, an unknown
        // typeFlow or all-zero counters leave the sum at 0 and hit the early return below, so the
        // percentages never divide by zero.
        for (Integer i : allFlows.keySet()) {
            switch (typeFlow) {
                case TYPE_WIFI:
                    allFlowsSum += allFlows.get(i).getDownWifi();
                    break;
                case TYPE_MOBILE:
                    allFlowsSum += allFlows.get(i).getDownMobile();
                    break;
                case TYPE_ALL:
                    // TYPE_ALL runs on into default, which only breaks, so each entry is added
                    // once.
                    allFlowsSum += allFlows.get(i).getDownMobileAndWifi();
                default:
                    break;
            }
        }

        // 会存在流量总和为零的情况,需要特殊处理（生成空图，避免除0尴尬事件
        if (0 == allFlowsSum) {
            packageNames.clear();
            flows.clear();
            return;
        }
        if (LogConfig.enabled) {
            Logger.logInfo("FlowTool - calTopAppsFlow - allFlows", Long.toString(allFlowsSum) + "B");
            Logger.logInfo("FlowTool - calTopAppsFlow - allFlows", formatBytes(allFlowsSum));
        }
        /**
         * 将用hashMap存储的流量数据按照流量大小进行排序
         * 使用List类型，实现排序
         */
        //使用list接收key，value对，然后利用Collections工具类实现集合的排序
        List<Map.Entry<Integer, AddFlow>> list = new ArrayList<>(allFlows.entrySet());
        // The sort key is the same counter the sum used. Long.compare with swapped arguments gives
        // descending order, and ties keep the map's iteration order because Collections.sort is
        // stable.
        Collections.sort(list, new Comparator<Map.Entry<Integer, AddFlow>>() {
            @Override
            public int compare(Map.Entry<Integer, AddFlow> entry1, Map.Entry<Integer, AddFlow> entry2) {
                int res = 0;
                switch (typeFlow) {
                    case TYPE_WIFI:
                        // 按下载流量降序
                        res = Long.compare(entry2.getValue().getDownWifi(), entry1.getValue().getDownWifi());
                        break;
                    case TYPE_MOBILE:
                        res = Long.compare(entry2.getValue().getDownMobile(), entry1.getValue().getDownMobile());
                        break;
                    case TYPE_ALL: {
                        res = Long.compare(entry2.getValue().getDownMobileAndWifi(), entry1.getValue().getDownMobileAndWifi());
                        break;
                    }
                    default:
                        break;
                }
                return res;
            }
        });

        // The output lists are cleared only after the sort, just before they are refilled.
        packageNames.clear();
        flows.clear();

        // 占比足够的应用各自成一项；第一个占比不足的应用新建一项，之后占比不足的应用都累加到该项中
        boolean othersMissing = true;
        // The percent comes from the same counter used for sorting, so every entry at or above
        // minPercent precedes the first one below it. The merged entry is therefore always last
        // and keeps the package name of the largest small app. Counts of 600, 300, 60 and 40 with
        // minPercent 0.08 give flows [600, 300, 100].
        for (Map.Entry<Integer, AddFlow> item : list) {
            if (LogConfig.enabled) {
                FlowLogger.logFlow("MainActivity - getTopAppsFlow，获得Top流量应用", item.getValue());
            }
            float percent = 0;
            switch (typeFlow) {
                case TYPE_WIFI:
                    percent = (float) item.getValue().getDownWifi() / allFlowsSum;
                    break;
                case TYPE_MOBILE:
                    percent = (float) item.getValue().getDownMobile() / allFlowsSum;
                    break;
                case TYPE_ALL:
                    percent = (float) item.getValue().getDownMobileAndWifi() / allFlowsSum;
                    break;
                default:
                    break;
            }
            // 这个应用的流量占总流量的比例不小于 minPercent，单独成一项
            if (percent >= minPercent) {
                switch (typeFlow) {
                    case TYPE_WIFI:
                        flows.add(item.getValue().getDownWifi());
                        break;
                    case TYPE_MOBILE:
                        flows.add(item.getValue().getDownMobile());
                        break;
                    case TYPE_ALL:
                        flows.add(item.getValue().getDownMobileAndWifi());
                    default:
                        break;
                }
                packageNames.add(item.getValue().getAppPackname());
                continue;
            } else if (othersMissing) {
                switch (typeFlow) {
                    case TYPE_WIFI:
                        flows.add(item.getValue().getDownWifi());
                        break;
                    case TYPE_MOBILE:
                        flows.add(item.getValue().getDownMobile());
                        break;
                    case TYPE_ALL:
                        flows.add(item.getValue().getDownMobileAndWifi());
                    default:
                        break;
                }
                packageNames.add(item.getValue().getAppPackname());
                // Every app lands in exactly one entry, so flows always sums to allFlowsSum.
                othersMissing = false;
                continue;
            } else {
                //把不符合条件的其他应用都归为一类流量
                int lastIndex = flows.size() - 1;
                switch (typeFlow) {
                    case TYPE_WIFI:
                        long wifi = flows.get(lastIndex);
                        flows.set(lastIndex, wifi + item.getValue().getDownWifi());
                        break;
                    case TYPE_MOBILE:
                        long mobile = flows.get(lastIndex);
                        flows.set(lastIndex, mobile + item.getValue().getDownMobile());
                        break;
                    case TYPE_ALL:
                        long all = flows.get(lastIndex);
                        flows.set(lastIndex, all + item.getValue().getDownMobileAndWifi());
                    default:
                        break;
                }
                continue;
            }
        }
    }
}
