/*
 * Launches the main and unsupported screens against the device's counter files and checks what
 * each screen reads out through StartApp.describe.
 */
package com.garveno.garveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Color;

import com.garveno.garveno.activity.UnsupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String UNSUPPORTED = "本设备不支持按应用统计流量（没有 /proc/uid_stat 计数器）";

    @Before
    public void setUp() {
        // Each test starts with no counter files, which the first test relies on to get the
        // message; WiFi is set so the WiFi box is the ticked one.
        Device.clearCounters();
        StartApp.setNetwork("WIFI");
    }

    @Test
    public void launchWithoutCountersShowsUnsupportedMessage() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(UNSUPPORTED, StartApp.describe(activity));
    }

    @Test
    public void unsupportActivityShowsUnsupportedMessage() {
        Activity activity = Robolectric.buildActivity(UnsupportActivity.class).setup().get();
        assertEquals(UNSUPPORTED, StartApp.describe(activity));
    }

    @Test
    public void launchWithCountersShowsAppDownloadTotal() throws Exception {
        // A counter for uid 1000 is written before launch, as the tests here that expect the main
        // screen do.
        Device.setCounters(1000, 0, 0);
        StartApp.installApp("com.example.video", 10001, Color.RED);
        Device.setCounters(10001, 1000, 500);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.flowAnnularView));

        // Launch saw 1000 received bytes, so growth to 5,003,000 is 5,002,000. It shows in
        // thousand groups as 5 M 2 K 0 B, with the WiFi box ticked.
        Device.setCounters(10001, 5_003_000, 900);
        Device.awaitScreen(activity, "5 M 2 K 0 B  [ ] 2G/3G/4G [x] WiFi", 5000);
    }
}
