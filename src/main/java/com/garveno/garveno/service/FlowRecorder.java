/*
 * Samples per-app TCP byte counters and stores how much each grew since the previous sample as
 * database rows. Each record call reads the network type, fills currentSnapshot with one
 * FlowSnapshot per installed app uid, turns the difference from lastSnapshot into AddFlow rows,
 * then swaps the two maps so this sample becomes the baseline for the next one. The fields carry
 * state between these steps, and record is synchronized so concurrent callers cannot interleave
 * them.
 */
package com.garveno.garveno.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garveno.garveno.util.FlowLogger;
import com.garveno.garveno.util.LogConfig;
import com.garveno.garveno.util.Logger;
import com.garveno.garveno.util.NetworkUtil;
import com.garveno.garveno.base.MyApplication;
import com.garveno.garveno.uidflow.AddFlow;
import com.garveno.garveno.uidflow.FlowSnapshot;
import com.garveno.garveno.uidflow.UidTraffic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class FlowRecorder {
    /**
     * Trigger codes are stored as each snapshot's type, and from there as an AddFlow's beginType
     * and endType.
     */
    public static final int TRIGGER_TIME=1;
    public static final int TRIGGER_NETWORK=512;

    private   Context context=null;
    private PackageManager packageManager =null;

    private Map<Integer, FlowSnapshot> lastSnapshot=null;
    private Map<Integer, FlowSnapshot> currentSnapshot=null;
    /**
     * Used only while swapping the two maps in record.
     */
    private Map<Integer, FlowSnapshot> swapSnapshot =null;

    private int currentUid =0;
    private long sentBytes=0;
    private long receivedBytes=0;
    private int networkType =-1;
    /**
     * extra is never changed here, so every snapshot gets -1; networkType stays -1 until the first
     * record call reads it.
     */
    private int extra =-1;
    private int trigger=-1;

    public FlowRecorder(){
        this.context=MyApplication.getAppContext();
        this.packageManager = MyApplication.getAppPackageManager();
    }

    private void collectTraffic(){
        List<ApplicationInfo> mainAppInfoList=packageManager.getInstalledApplications(0);
        for (ApplicationInfo appInfo:mainAppInfoList){
            //应用的uid，在Android系统中是唯一的，并且与uid_stat中的应用对应
            currentUid=appInfo.uid;

            //通过读取系统内核中uid_stat对应uid文件的值，获取用户应用TCP的收发数据
            sentBytes=UidTraffic.getTcpSent(currentUid);
            receivedBytes=UidTraffic.getTcpReceived(currentUid);

            // Existing snapshots are overwritten in place with set, which also refreshes their
            // timestamp; this leaves the baseline intact only because the swap keeps this map
            // distinct from lastSnapshot.
            if(!currentSnapshot.containsKey(currentUid)){
                FlowSnapshot snapshot=new FlowSnapshot(currentUid,appInfo.packageName,sentBytes,receivedBytes, networkType,extra,trigger);
                currentSnapshot.put(appInfo.uid,snapshot);
            }else {
                currentSnapshot.get(currentUid).set(currentUid,appInfo.packageName,sentBytes,receivedBytes, networkType,extra,trigger);
            }
            if(LogConfig.enabled)
                Logger.logVerbose("info:",appInfo.uid+"      "+appInfo.packageName);
        }
    }

    private void storeFlows(){
        // The first call has no baseline, so nothing is stored until the second sample.
        if(lastSnapshot ==null){
            return;
        }
        for(Integer currentUid:currentSnapshot.keySet()){
            AddFlow addFlow=new AddFlow(null,null);
            // A uid with no earlier snapshot gets an AddFlow that stays all zero, because update
            // returns early on a null begin snapshot, so no row is saved for it.
            if(!lastSnapshot.containsKey(currentUid))
                addFlow.update(null,currentSnapshot.get(currentUid));
            else
                addFlow.update(lastSnapshot.get(currentUid),currentSnapshot.get(currentUid));
            // Uids whose counters did not grow produce no row.
            if(addFlow.getAllBytes()>0) {
                if(LogConfig.enabled) {
                    FlowLogger.logFlow("AddingFlowStorer - storeAddFlows", addFlow);
                }
                addFlow.save();
                // Reads every AddFlow row just to log the table size, and only when logging is
                // enabled.
                if(LogConfig.enabled)
                    Logger.logInfo("数据库条数：", Integer.toString(DataSupport.findAll(AddFlow.class).size()));
            }
        }
        return;
    }

    public synchronized void record(int trigger){
        networkType = NetworkUtil.getNetworkType(context);
        this.trigger=trigger;

        // On the second call currentSnapshot is null, because the first swap moved the null
        // lastSnapshot into it.
        if(currentSnapshot==null){
            currentSnapshot=new HashMap<Integer,FlowSnapshot>();
        }

        collectTraffic();
        storeFlows();

        //两个map交换，用于下一次收集
        swapSnapshot=lastSnapshot;
        lastSnapshot=currentSnapshot;
        currentSnapshot=swapSnapshot;
    }
}
