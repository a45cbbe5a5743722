/*
 * Persistent record of how much one app's TCP traffic grew between two FlowSnapshots, saved as a
 * row through LitePal's DataSupport. update fills it from a begin and an end snapshot, putting the
 * byte deltas in the wifi, mobile or other bucket chosen by the begin network type, and allBytes
 * holds the sum of all six buckets. addWith merges another record's byte counts into this one, and
 * the getters combine buckets into totals per network kind.
 */
package com.garveno.garveno.uidflow;

import android.net.ConnectivityManager;

import com.garveno.garveno.util.NetworkUtil;

import org.litepal.crud.DataSupport;

public class AddFlow extends DataSupport {
    /**
     * These fields are the stored columns; appUid and appPackname come from the end snapshot, and
     * the time fields are milliseconds from System.currentTimeMillis.
     */
    private  int appUid;
    private  String appPackname;
    /**
     * mapID is never set by update; it changes only through setMapID or the copy constructor.
     */
    private  int mapID;
    private  long updateTime;
    private  long beginTime;
    private  long endTime;
    private  long intevalTime;
    private  int beginType;
    private  int endType;
    private  int beginNet;
    private  int endNet;
    private  long downMobile;
    private  long downWifi;
    private  long upMobile;
    private  long upWifi;
    private  long downOther;
    private  long upOther;
    private  long allBytes;

    /**
     * With a null argument update returns early, so new AddFlow(null, null) leaves every field at
     * zero or null.
     */
    public  AddFlow(FlowSnapshot beginSnapshot,FlowSnapshot endSnapshot){
        update(beginSnapshot,endSnapshot);
    }
    /**
     * Copies every stored field, including allBytes as stored rather than recomputed.
     */
    public  AddFlow(AddFlow addFlow){
        appUid=addFlow.getAppUid();
        appPackname=addFlow.getAppPackname();
        mapID=addFlow.getMapID();
        updateTime=addFlow.getUpdateTime();
        beginTime=addFlow.getBeginTime();
        endTime=addFlow.getEndTime();
        intevalTime=addFlow.getIntevalTime();
        beginType=addFlow.getBeginType();
        endType=addFlow.getEndType();
        beginNet=addFlow.getBeginNet();
        endNet=addFlow.getEndNet();

        downMobile=addFlow.getDownMobile();
        downWifi=addFlow.getDownWifi();
        upMobile=addFlow.getUpMobile();
        upWifi=addFlow.getUpWifi();
        downOther=addFlow.getDownOther();
        upOther=addFlow.getUpOther();
        allBytes=addFlow.getAllBytes();
    }

    public  void update(FlowSnapshot beginSnapshot,FlowSnapshot endSnapshot){
        // Both snapshots are needed for a delta; otherwise the record is left unchanged.
        if(beginSnapshot==null||endSnapshot==null){
            return;
        }

        appUid =endSnapshot.getUid();
        appPackname =endSnapshot.getPackageName();

        // updateTime is when the delta was computed, not when either snapshot was taken.
        updateTime=System.currentTimeMillis();
        beginTime=beginSnapshot.getTimestamp();
        endTime=endSnapshot.getTimestamp();
        // Elapsed milliseconds between the two readings.
        intevalTime=endTime-beginTime;

        beginType=beginSnapshot.getType();
        endType=endSnapshot.getType();

        beginNet=beginSnapshot.getNetType();
        endNet=endSnapshot.getNetType();

        //根据beiginNet的类型，分别计算各种类型网络下增加的流量
        if(beginNet==ConnectivityManager.TYPE_WIFI){
            // The whole interval is charged to the network active at the begin snapshot, even if
            // the end snapshot saw another. Example: begin on wifi with down 1000 and up 200, end
            // with down 1500 and up 260, gives downWifi 500 and upWifi 60.
            downWifi=endSnapshot.getDownBytes()-beginSnapshot.getDownBytes();
            upWifi=endSnapshot.getUpBytes()-beginSnapshot.getUpBytes();
        }else if(beginNet==NetworkUtil.NETWORK_MOBILE|| beginNet==ConnectivityManager.TYPE_MOBILE_MMS
                || beginNet==ConnectivityManager.TYPE_MOBILE_SUPL|| beginNet==ConnectivityManager.TYPE_MOBILE_DUN
                || beginNet==ConnectivityManager.TYPE_MOBILE_HIPRI){
            // 移动网络类型
            downMobile=endSnapshot.getDownBytes()-beginSnapshot.getDownBytes();
            upMobile=endSnapshot.getUpBytes()-beginSnapshot.getUpBytes();
        }else {
            // Any begin network type not matched above lands in the other bucket.
            downOther=endSnapshot.getDownBytes()-beginSnapshot.getDownBytes();
            upOther=endSnapshot.getUpBytes()-beginSnapshot.getUpBytes();
        }

        // Buckets not chosen above keep their earlier values, so on a fresh record at most one
        // up/down pair is nonzero; in the wifi example allBytes is 560.
        allBytes=downMobile+downWifi+downOther+upMobile+upWifi+upOther;
    }

    /**
     * Adds only byte counts; uid, package name, times and network types stay those of this record.
     * A null argument is ignored.
     */
    public void addWith(AddFlow addFlow){
        if(addFlow!=null) {
            this.downWifi += addFlow.getDownWifi();
            this.upWifi += addFlow.getUpWifi();
            this.downMobile += addFlow.getDownMobile();
            this.upMobile += addFlow.getUpMobile();
            this.downOther += addFlow.getDownOther();
            this.upOther += addFlow.getUpOther();
            // allBytes is added directly, so it equals the sum of the six buckets only if that
            // held in both records.
            this.allBytes += addFlow.getAllBytes();
        }
    }

    public long getAllBytes() {
        return allBytes;
    }

    public long getAllMobile() {
        return upMobile+downMobile;
    }

    /**
     * Excludes the other bucket, so it can be less than getAllBytes.
     */
    public long getAllMobileAndWifi() {
        return downMobile+downWifi+upMobile+upWifi;
    }

    public long getAllWifi() {
        return upWifi+downWifi;
    }

    public String getAppPackname() {
        return appPackname;
    }

    public int getAppUid() {
        return appUid;
    }

    public int getBeginNet() {
        return beginNet;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public int getBeginType() {
        return beginType;
    }

    public long getDownMobile() {
        return downMobile;
    }

    public long getDownMobileAndWifi() {
        return downMobile+downWifi;
    }

    public long getDownOther() {
        return downOther;
    }

    public long getDownWifi() {
        return downWifi;
    }

    public int getEndNet() {
        return endNet;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getEndType() {
        return endType;
    }

    public long getIntevalTime() {
        return intevalTime;
    }

    public int getMapID() {
        return mapID;
    }

    public long getUpMobile() {
        return upMobile;
    }

    public long getUpMobileAndWifi() {
        return upMobile+upWifi;
    }

    public long getUpOther() {
        return upOther;
    }

    public long getUpWifi() {
        return upWifi;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Setters store values as given; none recompute allBytes from the buckets.
     */
    public void setAllBytes(long allBytes) {
        this.allBytes = allBytes;
    }

    public void setAppPackname(String appPackname) {
        this.appPackname = appPackname;
    }

    public void setAppUid(int appUid) {
        this.appUid = appUid;
    }

    public void setBeginNet(int beginNet) {
            this.beginNet = beginNet;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setBeginType(int beginType) {
        this.beginType = beginType;
    }

    public void setDownMobile(long downMobile) {
        this.downMobile = downMobile;
    }

    public void setDownOther(long downOther) {
        this.downOther = downOther;
    }

    public void setDownWifi(long downWifi) {
        this.downWifi = downWifi;
    }

    public void setEndNet(int endNet) {
        this.endNet = endNet;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public void setIntevalTime(long intevalTime) {
        this.intevalTime = intevalTime;
    }

    public void setMapID(int mapID) {
        this.mapID = mapID;
    }

    public void setUpMobile(long upMobile) {
        this.upMobile = upMobile;
    }

    public void setUpOther(long upOther) {
        this.upOther = upOther;
    }

    public void setUpWifi(long upWifi) {
        this.upWifi = upWifi;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

}
