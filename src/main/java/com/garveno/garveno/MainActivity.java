/*
 * Shows today's downloaded traffic for either the mobile or the WiFi network as three
 * number-and-unit pairs plus a ring chart. When the TCP counter for uid 1000 reads -1, it shows a
 * separate layout instead. On supported devices, onCreate builds one TrafficTracker, starts
 * FlowStoreService and schedules a timer. Every 3 seconds the timer refreshes the tracker off the
 * UI thread, reloads it when the local day number grows, and posts REFRESH_MSG when new bytes
 * arrived. The handler, the checkbox clicks and onResume all redraw through refreshDisplay, which
 * locks the same tracker the timer thread refreshes.
 */
package com.garveno.garveno;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.garveno.garveno.base.BaseActivity;
import com.garveno.garveno.base.FlowAnnularView;
import com.garveno.garveno.base.MyApplication;
import com.garveno.garveno.service.FlowStoreService;
import com.garveno.garveno.uidflow.UidTraffic;
import com.garveno.garveno.util.FlowLogger;
import com.garveno.garveno.util.LogConfig;
import com.garveno.garveno.util.Logger;
import com.garveno.garveno.util.NetworkUtil;
import com.garveno.garveno.util.TimeUtil;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.LitePal;

public class MainActivity extends BaseActivity {

    private TextView firstNumView;       //大
    private TextView secondNumView;      //中
    private TextView thirdNumView;       //小
    private TextView firstUnitView;
    private TextView secondUnitView;
    private TextView thirdUnitView;
    private CheckBox mobileCheckBox;     //移动流量
    private CheckBox wifiCheckBox;       //无线流量
    private FlowAnnularView flowAnnularView;

    /**
     * Set in onCreate; when false the main views, tracker and timer were never created, so
     * onResume must skip all refresh work.
     */
    private boolean supported = true;
    /**
     * Local day number seen by the previous timer tick; 0 means no tick has run yet, so the first
     * tick only records the day and does not reload.
     */
    private long lastDay = 0;

    /**
     * Created in onCreate only on supported devices; it is also the monitor refreshDisplay locks,
     * matching the tracker's synchronized refresh and reload methods.
     */
    TrafficTracker flowTracker = null;
    /**
     * Cancelled in onDestroy so the background thread stops refreshing the tracker and posting
     * messages once the activity is gone.
     */
    private Timer timer = null;

    private final int REFRESH_MSG = 1;
    /**
     * Created on the thread that builds the activity, so REFRESH_MSG posted from the timer thread
     * runs refreshDisplay on that thread, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_MSG:
                    refreshDisplay();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 将流量字节数转换成显示的三个字符串表达形式
     */
    private void showBytes(long bytes) {
        // Uses decimal units (1000, not 1024) and picks the largest unit pair whose threshold is
        // reached, so the first number can reach four digits. For example, 123456789 falls to the
        // last branch and shows 123 M, 456 K, 789 B, while 12345678901 reaches the middle branch
        // and shows 12 G, 345 M, 678 K.
        long remainder = 0;
        if (bytes >= 10000000000000L){
            firstUnitView.setText("T");
            secondUnitView.setText("G");
            thirdUnitView.setText("M");
            firstNumView.setText(Long.toString(bytes / 1000000000000L));
            remainder = bytes % 1000000000000L;
            secondNumView.setText(Long.toString(remainder / 1000000000L));
            remainder = remainder % 1000000000L;
            thirdNumView.setText(Long.toString(remainder / 1000000L));
        }else if (bytes >= 10000000000L){
            firstUnitView.setText("G");
            secondUnitView.setText("M");
            thirdUnitView.setText("K");
            firstNumView.setText(Long.toString(bytes / 1000000000L));
            remainder = bytes % 1000000000L;
            secondNumView.setText(Long.toString(remainder / 1000000L));
            remainder = remainder % 1000000L;
            thirdNumView.setText(Long.toString(remainder / 1000L));
        }else{
            firstUnitView.setText("M");
            secondUnitView.setText("K");
            thirdUnitView.setText("B");
            firstNumView.setText(Long.toString(bytes / 1000000L));
            remainder = bytes % 1000000L;
            secondNumView.setText(Long.toString(remainder / 1000L));
            remainder = remainder % 1000L;
            thirdNumView.setText(Long.toString(remainder));
        }
    }

    /**
     * 功能：更新网络流量显示
     */
    private void refreshDisplay() {
        //网络里程表总单位格式：XXXM XXXK XXXB 如：120M 456K 456B 中间没有小数点，最多为能显示3位
        //Bytes数变大，单位依次为MB--GB--TB
        // The timer thread refreshes the tracker under the same lock, so its maps and sums are
        // not read here while they change.
        synchronized (flowTracker) {
            // The click listeners and onResume keep at most one box checked; if neither is
            // checked, zero bytes are shown and the chart gets TYPE_NONE.
            if (mobileCheckBox.isChecked() == true) {
                // Only download bytes are shown here. The second argument to setFlowData selects the
                // network kind.
                showBytes(flowTracker.getMobileTotal());
                flowAnnularView.setFlowData(flowTracker.getUidFlows(), FlowAnnularView.TYPE_MOBILE);
                flowAnnularView.invalidate();
            } else if (wifiCheckBox.isChecked() == true) {
                showBytes(flowTracker.getWifiTotal());
                flowAnnularView.setFlowData(flowTracker.getUidFlows(), FlowAnnularView.TYPE_WIFI);
                flowAnnularView.invalidate();
            } else {
                showBytes(0);
                flowAnnularView.setFlowData(flowTracker.getUidFlows(), FlowAnnularView.TYPE_NONE);
                flowAnnularView.invalidate();
            }
            // Logging stays inside the lock so the tracker's maps are not changed by the timer
            // thread while they are read.
            if (LogConfig.enabled){
                FlowLogger.logAllFlows(flowTracker);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logErrorWithTime("MainActivity - onCreate开始");
        super.onCreate(savedInstanceState);
        Logger.logErrorWithTime("腾讯统计启动开始");
        try {
            StatService.startStatService(MainActivity.this, "YOUR_MTA_APP_KEY", "3.3.1");
            Logger.logDebug("MTA", "MTA初始化成功");
        } catch (MtaSDkException e) {
            Logger.logDebug("MTA", "MTA初始化失败" + e);
        }
        Logger.logErrorWithTime("腾讯统计启动结束");

        //判断设备是否支持 本"流量里程表"
        if (UidTraffic.getTcpReceived(1000) == -1){   //此时不支持
            setContentView(R.layout.activity_unsupport);
            supported = false;

            Properties prop = new Properties();
            prop.setProperty("name", "unsupport");
            StatService.trackCustomKVEvent(this, "HomePage", prop);
        }else{    //此处支持,则进行如下操作
            setContentView(R.layout.activity_main);
            supported = true;

            //创建数据库
            LitePal.getDatabase();
            // LitePal.getDatabase above opens or creates the database before the tracker's
            // constructor queries today's rows.
            Intent intent = new Intent(this, FlowStoreService.class);
            startService(intent);

            firstNumView = findViewById(R.id.tvFstNum);
            firstUnitView = findViewById(R.id.tvFstUnit);
            secondNumView = findViewById(R.id.tvSndNum);
            secondUnitView = findViewById(R.id.tvSndUnit);
            thirdNumView = findViewById(R.id.tvThdNum);
            thirdUnitView = findViewById(R.id.tvThdUnit);
            flowAnnularView = findViewById(R.id.flowAnnularView);

            mobileCheckBox = findViewById(R.id.cbMobile);
            mobileCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the other box is unchecked; the clicked box keeps the state the click
                    // gave it, so clicking an already checked box leaves neither checked and
                    // refreshDisplay shows zero.
                    wifiCheckBox.setChecked(false);
                    Properties prop = new Properties();
                    prop.setProperty("name", "2G/3G/4G");
                    StatService.trackCustomKVEvent(MyApplication.getAppContext(), "checkbox_click", prop);

                    refreshDisplay();
                }
            });
            wifiCheckBox = findViewById(R.id.cbWifi);
            wifiCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirror of the mobile listener: unchecks the mobile box so WiFi is the only
                    // network shown.
                    mobileCheckBox.setChecked(false);
                    Properties prop = new Properties();
                    prop.setProperty("name", "wifi");
                    StatService.trackCustomKVEvent(MyApplication.getAppContext(), "checkbox_click", prop);

                    refreshDisplay();
                }
            });

            //应用程序刚启动时的初始化
            flowTracker = new TrafficTracker();

            //第一次刷新
            flowTracker.refresh();
            // The first refresh has no previous reading, so this draw shows only the totals loaded
            // from the database.
            refreshDisplay();

            //********************** MTA自定义事件统计
            Properties prop = new Properties();
            // Reports the checkbox state as the layout set it, since onResume has not yet chosen
            // one from the network type.
            if (mobileCheckBox.isChecked() == true) {
                prop.setProperty("name", "default_mobile");
                StatService.trackCustomKVEvent(this, "HomePage", prop);
            } else if (wifiCheckBox.isChecked() == true) {
                prop.setProperty("name", "default_wifi");
                StatService.trackCustomKVEvent(this, "HomePage", prop);
            } else {
                prop.setProperty("name", "default_none");
                StatService.trackCustomKVEvent(this, "HomePage", prop);
            }

            //每3秒刷新一次流量
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, first at once and then every 3000 ms. The
                    // day number counts whole local days since the epoch: with an offset of 8
                    // hours, the UTC milliseconds are shifted by 28,800,000 before dividing by
                    // 86,400,000, so it grows at local midnight.
                    long now = System.currentTimeMillis();
                    //每次刷新，如果天数比上一次刷新大，则进行reload操作
                    long newDays = (now + TimeUtil.getTimezoneHours() * 3600 * 1000) / (24L * 3600 * 1000);
                    if (LogConfig.enabled){
                        Logger.logInfo("MainActivity - run - oldDays", Long.toString(lastDay));
                    }

                    // lastDay is read and written only on this thread; the first tick just stores
                    // the day, so a reload needs a later tick that crosses midnight.
                    if (lastDay == 0){
                        lastDay = newDays;
                    }else {
                        //进行reload
                        if (newDays > lastDay){
                            // reload clears the in-memory totals and loads rows from the new day's
                            // start, so the display restarts from the new day.
                            flowTracker.reload();
                            lastDay = newDays;
                            if (LogConfig.enabled){
                                Logger.logInfo("MainActivity - run", "reload");
                            }
                        }
                    }
                    if (LogConfig.enabled) {
                        Logger.logInfo("MainActivity - run - oldDays", Long.toString(lastDay));
                        Logger.logInfo("MainActivity - run - newDays", Long.toString(newDays));
                    }

                    // Runs after any reload; hasNewTraffic looks only at this refresh, so a quiet
                    // tick posts no message and the screen is not redrawn.
                    flowTracker.refresh();
                    if(flowTracker.hasNewTraffic()) {
                        Message m = new Message();
                        m.what = REFRESH_MSG;
                        handler.sendMessage(m);
                    }
                }
            }, 0, 3000);
            Logger.logErrorWithTime("MainActivity - onCreate结束");
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logErrorWithTime("MainActivity - onDestroy开始");
        super.onDestroy();
        // The timer is null on unsupported devices, where onCreate never scheduled it.
        if (timer != null) {
            timer.cancel();
        }
        Logger.logErrorWithTime("MainActivity - onDestroy结束");
    }

    @Override
    protected void onPause() {
        Logger.logErrorWithTime("MainActivity - onPause开始");
        super.onPause();
        Logger.logErrorWithTime("MainActivity - onPause结束");
    }

    @Override
    protected void onRestart() {
        Logger.logErrorWithTime("MainActivity - onRestart开始");
        super.onRestart();
        Logger.logErrorWithTime("MainActivity - onRestart结束");
    }

    @Override
    protected void onResume() {
        Logger.logErrorWithTime("MainActivity - onResume开始");
        super.onResume();
        if (supported) {
            // onCreate normally has set the tracker already; this only builds one if it is
            // missing.
            if (flowTracker == null) {
                flowTracker = new TrafficTracker();
                flowTracker.refresh();
            }
            //1为WiFi，32为移动网络
            int networkType = NetworkUtil.getNetworkType();
            // setChecked does not fire the click listeners, so the boxes follow the current
            // network without sending statistics events; refreshDisplay below redraws.
            if (networkType == NetworkUtil.NETWORK_WIFI) {
                wifiCheckBox.setChecked(true);
                mobileCheckBox.setChecked(false);
            } else if (networkType == NetworkUtil.NETWORK_MOBILE) {
                wifiCheckBox.setChecked(false);
                mobileCheckBox.setChecked(true);
            } else {
                wifiCheckBox.setChecked(false);
                mobileCheckBox.setChecked(false);
            }

            refreshDisplay();
        }
        Logger.logErrorWithTime("MainActivity - onResume结束");
    }


    @Override
    protected void onStart() {
        Logger.logErrorWithTime("MainActivity - onStart开始");
        super.onStart();
        Logger.logErrorWithTime("MainActivity - onStart结束");
    }

    @Override
    protected void onStop() {
        Logger.logErrorWithTime("MainActivity - onStop开始");
        super.onStop();
        Logger.logErrorWithTime("MainActivity - onStop结束");
    }
}
