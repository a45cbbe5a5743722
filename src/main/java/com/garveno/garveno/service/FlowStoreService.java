/*
 * Android service that keeps a FlowRecorder sampling: on creation it opens the LitePal database,
 * registers a receiver for connectivity changes and starts a timer. Both the timer thread and the
 * receiver call record on the same recorder, each with its own trigger code. record is
 * synchronized, so samples from the two sources never overlap. onDestroy cancels the timer and
 * unregisters the receiver.
 */
package com.garveno.garveno.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.garveno.garveno.util.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.litepal.LitePal;

public class FlowStoreService extends Service {

    /**
     * One recorder per service instance, so its baseline snapshots carry over between timer and
     * network samples.
     */
    final  FlowRecorder  recorder=new FlowRecorder();
    NetworkChangeReceiver receiver=null;
    Timer timer=null;

    /**
     * Shared by the timer thread and the receiver, hence atomic; it counts runs from both sources
     * together, starting at 1.
     */
    final AtomicInteger runCount=new AtomicInteger(1);


    public FlowStoreService(){
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; a bind call gets UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        Logger.logErrorWithTime("FlowStoreService - onCreate开始");
        super.onCreate();



        // Opens or creates the database before the timer starts, since the timer's first run comes
        // with no delay.
        LitePal.getDatabase();

        if(receiver==null){
            //注册监听器
            receiver=new NetworkChangeReceiver();
            IntentFilter filter=new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(receiver,filter);
        }
        Logger.logInfo("FlowStoreService.onCreate","创建服务，注册监听");

        timer=new Timer();
        // First run immediately, then every 60000 ms, that is once a minute, on the Timer's own
        // background thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.logInfo("Service定时任务","第 "+runCount.getAndIncrement()+" 次执行");
                recorder.record(FlowRecorder.TRIGGER_TIME);
            }
        },0,60000);



        Logger.logErrorWithTime("FlowStoreService - onCreate结束");
    }

    @Override
    public void onDestroy() {
        Logger.logErrorWithTime("FlowStoreService - onDestroy开始");
        super.onDestroy();
        Logger.logInfo("FlowStoreService.onDestroy: ","删除服务");
        // Cancelling stops future runs; a run already in progress is allowed to finish.
        timer.cancel();
        if(receiver!=null){
            unregisterReceiver(receiver);
            Logger.logInfo("FlowStoreService.onDestroy: ","注销监听");
        }
        Logger.logErrorWithTime("FlowStoreService - onDestroy结束");
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            Logger.logInfo(": ","第"+runCount.getAndIncrement()+"次执行任务，网络变化监听触发");
            recorder.record(FlowRecorder.TRIGGER_NETWORK);
        }
    }

}
