/*
 * Runs FlowStoreService against two installed apps whose counters start at 1000 received and 100
 * sent, with WiFi active. Each test waits for the timer's baseline, grows counters and records
 * through the recorder or a connectivity broadcast. It then reads the AddFlow rows back from the
 * database. The first test also checks that a new main screen sums those rows per network.
 */
package com.garveno.garveno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.garveno.garveno.Device;
import com.garveno.garveno.MainActivity;
import com.garveno.garveno.StartApp;
import com.garveno.garveno.uidflow.AddFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FlowStoreServiceTest {
    private static final int VIDEO = 10001;
    private static final int CHAT = 10002;
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    @Before
    public void setUp() throws Exception {
        Device.clearCounters();
        Device.setCounters(1000, 0, 0);
        StartApp.installApp("com.example.video", VIDEO, Color.RED);
        StartApp.installApp("com.example.chat", CHAT, Color.GREEN);
        Device.setCounters(VIDEO, 1000, 100);
        Device.setCounters(CHAT, 1000, 100);
        StartApp.setNetwork("WIFI");
    }

    /** Waits until the timer's first tick, which takes the baseline, has run. */
    private static void awaitBaseline(FlowStoreService service) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls runCount every 20 ms for up to ten seconds until it reaches 2, then waits 300 ms
        // more before any counter is changed.
        while (service.runCount.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    @Test
    public void recordSavesGrownUidsByNetworkAndMainScreenShowsThem() throws Exception {
        // Setting up the activity queues the service start that StartApp.startService picks up and
        // creates.
        Robolectric.buildActivity(MainActivity.class).setup();
        FlowStoreService service = StartApp.startService();
        awaitBaseline(service);

        Device.setCounters(VIDEO, 6000, 300);
        // Only video grew, by 5000 down and 200 up, so one WiFi row holds it with 5200 in all.
        // Chat is unchanged and gets no row.
        service.recorder.record(FlowRecorder.TRIGGER_TIME);
        List<AddFlow> rows = DataSupport.findAll(AddFlow.class);
        assertEquals(1, rows.size());
        AddFlow wifi = rows.get(0);
        assertEquals(VIDEO, wifi.getAppUid());
        assertTrue(wifi.getDownWifi() == 5000 && wifi.getUpWifi() == 200 && wifi.getAllBytes() == 5200);

        StartApp.setNetwork("MOBILE");
        Device.setCounters(CHAT, 1700, 100);
        // Chat's 700 bytes seen by the first record after the switch are stored as WiFi. The next
        // 800 down and 50 up are stored as mobile.
        service.recorder.record(FlowRecorder.TRIGGER_TIME);
        Device.setCounters(CHAT, 2500, 150);
        service.recorder.record(FlowRecorder.TRIGGER_TIME);
        rows = DataSupport.findAll(AddFlow.class);
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).getDownWifi() == 700 && rows.get(1).getDownMobile() == 0);
        assertTrue(rows.get(2).getDownMobile() == 800 && rows.get(2).getUpMobile() == 50 && rows.get(2).getDownWifi() == 0);

        // A new screen opens on the mobile box with 800 B. Ticking WiFi shows 5000 + 700 = 5700 as
        // 0 M 5 K 700 B.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0 M 0 K 800 B  [x] 2G/3G/4G [ ] WiFi", StartApp.describe(next));
        next.findViewById(com.garveno.garveno.R.id.cbWifi).performClick();
        assertEquals("0 M 5 K 700 B  [ ] 2G/3G/4G [x] WiFi", StartApp.describe(next));
    }

    @Test
    public void connectivityChangeRecordsAtOnceUntilDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<Thread> timers = Device.timerThreads();
        // Created without an activity; newTimerThread asserts that exactly one timer thread is
        // new.
        ServiceController<FlowStoreService> controller = Robolectric.buildService(FlowStoreService.class).create();
        Thread timer = Device.newTimerThread(timers);
        awaitBaseline(controller.get());

        Device.setCounters(VIDEO, 4000, 100);
        StartApp.setNetwork("MOBILE");
        // The broadcast records at once, and its row is marked TRIGGER_NETWORK. The 3000 bytes of
        // video growth are stored as WiFi.
        app.sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        List<AddFlow> rows = DataSupport.findAll(AddFlow.class);
        assertEquals(1, rows.size());
        assertEquals(FlowRecorder.TRIGGER_NETWORK, rows.get(0).getEndType());
        assertTrue(rows.get(0).getDownWifi() == 3000 && rows.get(0).getDownMobile() == 0);

        // After destroy, a broadcast with grown counters stores no row, and the timer thread must
        // end.
        controller.destroy();
        Device.setCounters(VIDEO, 9000, 100);
        app.sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DataSupport.findAll(AddFlow.class).size());
        timer.join(2000);
        assertFalse("the recording timer runs on after destroy", timer.isAlive());
    }
}
