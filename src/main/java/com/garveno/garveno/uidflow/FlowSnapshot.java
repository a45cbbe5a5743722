/*
 * Holds one reading of an app's cumulative TCP byte counters, together with the network type and
 * trigger code current at the time and the moment it was taken. set is the only writer and can be
 * called again to reuse an object for a new reading.
 */
package com.garveno.garveno.uidflow;

public class FlowSnapshot {
    private  long timestamp;

    private  int uid;
    private String packageName;

    private  long upBytes;
    private  long downBytes;
    private  long totalBytes;

    private  int netType;
    private  int extra;
    private  int type;

    /**
     * Leaves all fields at zero or null.
     */
    public FlowSnapshot(){}

    public FlowSnapshot(int uid,String packageName,long upBytes,long downBytes,int netType,int extra,int type){
        set(uid, packageName, upBytes, downBytes, netType, extra, type);
    }

    /**
     * Recomputes totalBytes and stamps the current time on every call, so a reused snapshot always
     * carries the time of its latest reading.
     */
    public void set(int uid,String packageName,long upBytes,long downBytes,int netType,int extra,int type){
        this.uid=uid;
        this.packageName=packageName;
        this.upBytes=upBytes;
        this.downBytes=downBytes;
        this.totalBytes=upBytes+downBytes;
        this.netType=netType;
        this.extra=extra;
        this.type=type;
        this.timestamp=System.currentTimeMillis();
    }

    public int getUid() {
        return uid;
    }

    public String getPackageName(){
        return packageName;
    }

    public long getUpBytes(){
        return upBytes;
    }

    public long getDownBytes(){
        return downBytes;
    }

    public int getNetType(){
        return netType;
    }

    public int getType(){
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }


}
