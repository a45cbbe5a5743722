/*
 * Drives TrafficTracker directly on this process's own uid, whose counters start at 100 received
 * and 10 sent with WiFi active. The tests check how live growth, stored rows, a network switch and
 * reload combine into the WiFi and mobile totals. They also check that repeated refreshes leave no
 * counter files open.
 */
package com.garveno.garveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.garveno.garveno.util.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficTrackerTest {
    private int uid;

    @Before
    public void setUp() throws Exception {
        Device.clearCounters();
        uid = Process.myUid();
        Device.setCounters(uid, 100, 10);
        StartApp.setNetwork("WIFI");
    }

    @Test
    public void totalsAfterReloadEqualTheStoredRows() throws Exception {
        Device.storeRow(uid, "com.garveno.garveno", 5000, 0, System.currentTimeMillis());
        TrafficTracker tracker = new TrafficTracker();
        // The first refresh reads the starting counters; the 1000 bytes added after it then appear
        // on top of the stored 5000.
        tracker.refresh();
        Device.setCounters(uid, 1100, 10);
        tracker.refresh();
        assertEquals(6000L, (long) tracker.getWifiTotal());

        // reload drops live growth that was never stored and returns to the stored row's total.
        tracker.reload();
        assertEquals(5000L, (long) tracker.getWifiTotal());
        assertEquals(5000L, tracker.getUidFlows().get(uid).getDownWifi());
    }

    @Test
    public void wifiTotalStopsGrowingAfterSwitchToMobile() throws Exception {
        TrafficTracker tracker = new TrafficTracker();
        tracker.refresh();
        Device.setCounters(uid, 1100, 10);
        StartApp.setNetwork("MOBILE");
        // Growth seen by the first refresh after the switch still counts as WiFi. Only the later
        // 500 bytes go to mobile, and the last refresh, with no growth, adds nothing.
        tracker.refresh();
        Device.setCounters(uid, 1600, 10);
        tracker.refresh();
        tracker.refresh();

        assertEquals(1000L, (long) tracker.getWifiTotal());
        assertEquals(500L, (long) tracker.getMobileTotal());
    }

    @Test
    public void refreshClosesTheCounterFiles() {
        TrafficTracker tracker = new TrafficTracker();
        tracker.refresh();
        int open = Device.openFiles();
        for (int i = 0; i < 100; i++) {
            tracker.refresh();
        }
        assertTrue("open files grew from " + open + " to " + Device.openFiles(), Device.openFiles() < open + 10);
    }

    @Test
    public void newTrackerLoadsTodaysRowsOnly() {
        // A row updated one millisecond before the day starts is left out, while one at the day
        // start itself counts.
        Device.storeRow(uid, "com.garveno.garveno", 9000, 0, TimeUtil.getDayStartMillis() - 1);
        Device.storeRow(uid, "com.garveno.garveno", 4000, 0, TimeUtil.getDayStartMillis());
        Device.storeRow(uid, "com.garveno.garveno", 0, 700, System.currentTimeMillis());
        TrafficTracker tracker = new TrafficTracker();

        assertEquals(4000L, (long) tracker.getWifiTotal());
        assertEquals(700L, (long) tracker.getMobileTotal());
        assertEquals(4700L, tracker.getUidFlows().get(uid).getDownMobileAndWifi());
    }
}
