/*
 * Keeps today's total and per-uid traffic by adding live deltas to the LitePal rows stored since
 * the day's start. The constructor loads and sums those rows. Each refresh reads TCP sent and
 * received counters for every installed app's uid and compares them with the previous reading. It
 * adds the differences, whose mobile and WiFi up and down parts come from AddFlow.update, to
 * running sums and per-uid totals. Two snapshot maps are swapped after each refresh, so the
 * current reading becomes the previous one without copying. refresh and reload synchronize on the
 * instance, which MainActivity also locks while reading the getters.
 */
package com.garveno.garveno;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garveno.garveno.base.FlowTool;
import com.garveno.garveno.base.MyApplication;
import com.garveno.garveno.uidflow.AddFlow;
import com.garveno.garveno.uidflow.FlowSnapshot;
import com.garveno.garveno.uidflow.UidTraffic;
import com.garveno.garveno.util.FlowLogger;
import com.garveno.garveno.util.LogConfig;
import com.garveno.garveno.util.Logger;
import com.garveno.garveno.util.NetworkUtil;
import com.garveno.garveno.util.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

/**
 * 统计当天各应用的移动流量与WiFi流量
 */

public class TrafficTracker {
  private Context context = null;
  private PackageManager packageManager = null;

  //数据库中当天已存储的流量合计
  private long totalDownMobile = 0;
  private long totalDownWifi = 0;
  private long totalUpMobile = 0;
  private long totalUpWifi = 0;

  //数据库中当天0点以后的流量记录
  private List<AddFlow> storedFlows = null;

  //*******实时变化的flow*****************************************************************
  //lastUidFlows-应用上一刻的累计流量  currentUidFlows-应用当前的累计流量  deltaFlow-某应用一次刷新的流量
  private Map<Integer, FlowSnapshot> lastUidFlows = null;
  /**
   * After each refresh, currentUidFlows and spareUidFlows point to the same map, the reading from
   * two refreshes ago, which the next scan overwrites in place.
   */
  private Map<Integer, FlowSnapshot> currentUidFlows = null;
  private Map<Integer, FlowSnapshot> spareUidFlows = null;

  private AddFlow deltaFlow = null;

  /**
   * Scratch values reused by scanInstalledApps for each app in turn.
   */
  private int uid = 0;
  private long uidRxBytes = 0;
  private long uidTxBytes = 0;
  /**
   * Network type read at the start of the latest refresh and stored in every snapshot that refresh
   * takes.
   */
  private int networkType = -1;

  //refresh获取到的delta值归并后的计算值，当天的
  private long deltaDownMobile = 0;
  /**
   * These sums grow across refreshes and are reset only by clearAll, so they hold all traffic
   * counted since construction or the last reload.
   */
  private long deltaDownWifi = 0;
  private long deltaUpMobile = 0;
  private long deltaUpWifi = 0;

  //各应用当天的累计流量
  private Map<Integer, AddFlow> uidFlowTotals = null;

  //本次刷新的总流量
  private long deltaBytes = 0;

  public TrafficTracker(){
    //第一次初始化，获取相关对象
    context = MyApplication.getAppContext();
    packageManager = MyApplication.getAppPackageManager();

    //初始化deltaFlow
    deltaFlow = new AddFlow(null, null);

    uidFlowTotals = new HashMap<>();

    // Must follow the creation of uidFlowTotals, since loading clears and fills that map.
    loadStoredFlows();
  }


  private void loadStoredFlows(){
    //获取今天0点的long值，然后加载数据库数据
    if (storedFlows == null || storedFlows.isEmpty() == true){
      // The database is queried only when the cached list is null or empty, so reload queries
      // again after clearAll empties it.
      Logger.logInfo("数据库时间，开始", Long.toString(System.currentTimeMillis()));
      storedFlows = DataSupport.where("updateTime >= ?", Long.toString(TimeUtil.getDayStartMillis())).find(AddFlow.class);
      Logger.logInfo("数据库时间，结束", Long.toString(System.currentTimeMillis()));
    }
    // Totals are rebuilt from the list on every call, so a second call does not double them.
    totalDownMobile = 0;
    totalDownWifi = 0;
    totalUpMobile = 0;
    totalUpWifi = 0;
    uidFlowTotals.clear();

    long allBytes = 0;

    for (AddFlow a : storedFlows) {
      totalDownMobile += a.getDownMobile();
      totalDownWifi += a.getDownWifi();
      totalUpMobile += a.getUpMobile();
      totalUpWifi += a.getUpWifi();
      if (LogConfig.enabled) {
        allBytes = allBytes + a.getDownMobile() + a.getDownWifi() + a.getUpMobile() + a.getUpWifi();
      }
      //从此得到 uid 进行索引
      int uid = a.getAppUid();
      // A new AddFlow is built from a uid's first row and later rows are added into it, so the
      // stored rows themselves are not the map's values.
      if (uidFlowTotals.containsKey(uid) == false) {
        uidFlowTotals.put(uid, new AddFlow(a));
      } else {
        uidFlowTotals.get(uid).addWith(a);
      }
    }
    if (LogConfig.enabled) {
      if (storedFlows.size() > 0) {
        Logger.logInfo("MainActivity - getStoredFlows - count", Long.toString(storedFlows.size()));
        Logger.logInfo("MainActivity - getStoredFlows - all", Long.toString(allBytes) + "B");
        Logger.logInfo("MainActivity - getStoredFlows - all", FlowTool.formatBytes(allBytes));
        FlowLogger.logFlow("MainActivity - getStoredFlows - first", storedFlows.get(0));
        FlowLogger.logFlow("MainActivity - getStoredFlows - last", storedFlows.get(storedFlows.size() - 1));
      }
    }
  }

  private void scanInstalledApps() {
    //获取所有已安装应用的当前累计流量
    for (ApplicationInfo app : packageManager.getInstalledApplications(0)){
      // Several packages can share one uid; they share one map entry, and the last such package
      // overwrites the name.
      uid = app.uid;
      uidTxBytes = UidTraffic.getTcpSent(uid);
      uidRxBytes = UidTraffic.getTcpReceived(uid);
      //查询当前 uid 是否已建立项目
      if (currentUidFlows.containsKey(uid) == false){
        FlowSnapshot flowSnapshot = new FlowSnapshot(uid, app.packageName, uidTxBytes, uidRxBytes, networkType, -1, -1);
        currentUidFlows.put(app.uid, flowSnapshot);
      }else{
        currentUidFlows.get(uid).set(uid, app.packageName, uidTxBytes, uidRxBytes, networkType, -1, -1);
      }
      if (LogConfig.enabled) {
        Logger.logVerbose("FlowCatcher - getCurrentFlows", app.uid + "      " + app.packageName);
      }
    }
  }

  private void computeUidDeltas(){
    //既然此次当前累计流量已获取，那么应该将此次的流量计算处理了
    deltaBytes = 0;
    // On the first refresh there is no previous reading, so nothing is counted. A uid that appears
    // later, or any uid after reload(), has no previous reading either, so its first delta is zero.
    if (lastUidFlows != null) {
      for (Integer key : currentUidFlows.keySet()) {
        // A fresh AddFlow per uid, so that no other uid's delta or other network's bytes carry over.
        deltaFlow = new AddFlow(null, null);
        if (lastUidFlows.containsKey(key) == false) {
          deltaFlow.update(null, currentUidFlows.get(key));
        } else {
          deltaFlow.update(lastUidFlows.get(key), currentUidFlows.get(key));
        }

        //统计
        long adMobile = deltaFlow.getDownMobile();
        long auMobile = deltaFlow.getUpMobile();
        long adWifi = deltaFlow.getDownWifi();
        long auWifi = deltaFlow.getUpWifi();

        deltaDownMobile = deltaDownMobile + adMobile;
        deltaUpMobile = deltaUpMobile + auMobile;
        deltaDownWifi = deltaDownWifi + adWifi;
        deltaUpWifi = deltaUpWifi + auWifi;

        deltaBytes = deltaBytes + adMobile + auMobile + adWifi + auWifi;
        //有流量的应用，将增量累加到uidFlowTotals
        if (deltaFlow.getAllBytes() > 0) {
          if (uidFlowTotals.containsKey(key) == false) {
            uidFlowTotals.put(key, new AddFlow(deltaFlow));
          } else {
            uidFlowTotals.get(key).addWith(deltaFlow);
          }
        }
      }
    }
  }

  public synchronized void refresh() {
    // Read once before scanning, so every snapshot in one refresh carries the same network type
    // even if the network changes mid-scan.
    networkType = NetworkUtil.getNetworkType(context);

    if (currentUidFlows == null) {
      currentUidFlows = new HashMap<>();
    }
    scanInstalledApps();
    computeUidDeltas();

    //交换flows
    spareUidFlows = lastUidFlows;
    lastUidFlows = currentUidFlows;
    currentUidFlows = spareUidFlows;
  }

  /**
   * Download bytes only: today's stored mobile downloads plus those counted since construction or
   * reload.
   */
  public Long getMobileTotal(){
    //再加上刷新数据
    return totalDownMobile + deltaDownMobile;
  }

  public Long getWifiTotal(){
    return totalDownWifi + deltaDownWifi;
  }

  public boolean hasNewTraffic(){
    // computeUidDeltas resets deltaBytes to zero first, so this reflects only the most recent
    // refresh.
    if (deltaBytes > 0) {
      return true;
    }else{
      return false;
    }
  }

  public Map<Integer, AddFlow> getUidFlows(){
    // The live map is returned, so readers hold the tracker's lock while the timer thread may
    // refresh it.
    return uidFlowTotals;
  }

  public void clearAll(){
    // Emptying the list makes the next loadStoredFlows query the database again.
    storedFlows.clear();

    totalDownMobile = 0;
    totalUpMobile = 0;
    totalDownWifi = 0;
    totalUpWifi = 0;

    // Snapshot maps are emptied, not set to null, so the next refresh compares against an empty
    // previous map and every uid starts with a zero delta.
    lastUidFlows.clear();
    currentUidFlows.clear();
    spareUidFlows.clear();

    deltaDownMobile = 0;
    deltaUpMobile = 0;
    deltaDownWifi = 0;
    deltaUpWifi = 0;

    uidFlowTotals.clear();

    deltaBytes = 0;
  }

  public synchronized void reload(){
    // The clear forces a fresh query for rows from the new day's start, and the refresh then
    // records a baseline so later refreshes count from now.
    clearAll();
    loadStoredFlows();
    refresh();
  }
}
