/*
 * Drives MainActivity with counter files and stored rows prepared by Device. The number fields and
 * network boxes are checked through StartApp.describe, and the ring chart through drawChart. The
 * tests cover the live refresh, switching networks by box or by resume, the chart's slices and
 * empty states, the timer's end on destroy, and where the fields step up a unit.
 */
package com.garveno.garveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final int VIDEO = 10001;
    private static final int CHAT = 10002;
    private static final int MAIL = 10003;

    @Before
    public void setUp() throws Exception {
        Device.clearCounters();
        Device.setCounters(1000, 0, 0);
        StartApp.setNetwork("WIFI");
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the ring chart draws, each paint's colour taken at the time of the call. */
    private static List<String> drawChart(MainActivity activity) {
        List<String> drawn = new ArrayList<>();
        // This canvas draws nothing; it records each arc, circle, text and bitmap call in the
        // order the view issues them. Arc sweeps are rounded to whole degrees and colours are
        // written as ARGB hex.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                drawn.add(String.format(Locale.ROOT, "arc %08X %.0f", paint.getColor(), sweepAngle));
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(String.format(Locale.ROOT, "circle %08X", paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add("text " + text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add("icon");
            }
        };
        activity.findViewById(R.id.flowAnnularView).draw(canvas);
        return drawn;
    }

    @Test
    public void liveRefreshRedrawsOnlyWhenCountersGrew() throws Exception {
        StartApp.installApp("com.example.video", VIDEO, Color.RED);
        Device.setCounters(VIDEO, 100, 0);
        MainActivity activity = launch();
        TextView first = activity.findViewById(R.id.tvFstNum);
        // A marker text: a refresh that rewrote the field without new traffic would replace it.
        first.setText("unchanged");

        // Waits 3.5 seconds with unchanged counters and then drains the main looper, so any update
        // posted in that time would already have run.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unchanged", first.getText().toString());

        // Growth of 12,345,678,901 bytes passes ten to the tenth, so the fields drop the byte
        // group and show G, M and K.
        Device.setCounters(VIDEO, 12_345_678_901L + 100, 0);
        Device.awaitScreen(activity, "12 G 345 M 678 K  [ ] 2G/3G/4G [x] WiFi", 5000);
    }

    @Test
    public void checkboxesShowOneNetworkOrNone() {
        Device.storeRow(Process.myUid(), "com.garveno.garveno", 3000, 7000, System.currentTimeMillis());
        MainActivity activity = launch();
        assertEquals("0 M 3 K 0 B  [ ] 2G/3G/4G [x] WiFi", StartApp.describe(activity));

        activity.findViewById(R.id.cbMobile).performClick();
        assertEquals("0 M 7 K 0 B  [x] 2G/3G/4G [ ] WiFi", StartApp.describe(activity));

        // Unticking the only ticked box leaves neither ticked. The fields show zero, and the chart
        // draws just its grey and white circles with the message that no traffic type is chosen.
        activity.findViewById(R.id.cbMobile).performClick();
        assertEquals("0 M 0 K 0 B  [ ] 2G/3G/4G [ ] WiFi", StartApp.describe(activity));
        assertEquals(Arrays.asList("circle FF888888", "circle FFFFFFFF", "text 未选择流量类型"), drawChart(activity));

        activity.findViewById(R.id.cbWifi).performClick();
        assertEquals("0 M 3 K 0 B  [ ] 2G/3G/4G [x] WiFi", StartApp.describe(activity));
        long clicks = ShadowLog.getLogsForTag("StatService").stream()
                .filter(log -> log.type == Log.INFO && log.msg.startsWith("checkbox_click")).count();
        assertEquals(3, clicks);
    }

    @Test
    public void resumeTicksTheBoxOfTheNetwork() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(StartApp.describe(controller.get()).endsWith("[ ] 2G/3G/4G [x] WiFi"));

        StartApp.setNetwork("MOBILE");
        // A pause and resume is enough for the boxes to follow the network set since: MOBILE ticks
        // the mobile box, and none clears both.
        controller.pause().resume();
        assertTrue(StartApp.describe(controller.get()).endsWith("[x] 2G/3G/4G [ ] WiFi"));

        StartApp.setNetwork("none");
        controller.pause().resume();
        assertTrue(StartApp.describe(controller.get()).endsWith("[ ] 2G/3G/4G [ ] WiFi"));
    }

    @Test
    public void ringChartShowsLargeAppsAndMergesTheRest() {
        StartApp.installApp("com.example.video", VIDEO, Color.RED);
        StartApp.installApp("com.example.chat", CHAT, Color.GREEN);
        StartApp.installApp("com.example.mail", MAIL, Color.BLUE);
        long now = System.currentTimeMillis();
        // Video takes 900,000 of the 950,000 WiFi bytes and gets its own arc. Chat and mail,
        // 50,000 together, become the rest slice. The sweeps are 900/950 of 360, about 341
        // degrees, and 50/950, about 19.
        Device.storeRow(VIDEO, "com.example.video", 900_000, 0, now);
        Device.storeRow(CHAT, "com.example.chat", 30_000, 0, now);
        Device.storeRow(MAIL, "com.example.mail", 20_000, 0, now);
        MainActivity activity = launch();

        assertEquals(Arrays.asList("arc FFFF3E60 341", "arc FFFFA200 19", "circle FFFFFFFF",
                "icon", "text 900K", "text 其他:50.0K"), drawChart(activity));

        activity.findViewById(R.id.cbMobile).performClick();
        // With no mobile rows the chart shows only its circles and the message that no mobile
        // traffic was used today.
        assertEquals(Arrays.asList("circle FF888888", "circle FFFFFFFF", "text 今日还未消耗移动流量"), drawChart(activity));

        // Icons on current systems are often adaptive or vector drawables, not bitmaps.
        shadowOf(activity.getPackageManager()).setApplicationIcon("com.example.video", new ColorDrawable(Color.RED));
        // A ColorDrawable icon still ends in one drawBitmap call, so the chart draws exactly as it
        // did with the bitmap icon.
        activity.findViewById(R.id.cbWifi).performClick();
        assertEquals(Arrays.asList("arc FFFF3E60 341", "arc FFFFA200 19", "circle FFFFFFFF",
                "icon", "text 900K", "text 其他:50.0K"), drawChart(activity));
    }

    @Test
    public void destroyStopsTheRefreshTimer() throws Exception {
        // Timer threads alive before setup, so that newTimerThread can pick out the single one the
        // activity starts.
        Set<Thread> timers = Device.timerThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread timer = Device.newTimerThread(timers);

        controller.pause().stop().destroy();
        timer.join(2000);
        assertFalse("the refresh timer runs on after destroy", timer.isAlive());
    }

    @Test
    public void fieldsStepUnitsAtTenToTheTenAndThirteen() {
        long now = System.currentTimeMillis();
        // Rows add up across launches. 9,999,999,999 still fits in M, K and B, and one more byte
        // reaches ten to the tenth, so the fields move to G, M and K.
        Device.storeRow(VIDEO, "com.example.video", 9_999_999_999L, 0, now);
        assertTrue(StartApp.describe(launch()).startsWith("9999 M 999 K 999 B "));

        Device.storeRow(VIDEO, "com.example.video", 1, 0, now);
        assertTrue(StartApp.describe(launch()).startsWith("10 G 0 M 0 K "));

        // Adding 9,999,999,999,999 minus the 10^10 already stored brings the total to
        // 9,999,999,999,999, the last value shown in G. The next byte reaches 10^13 and the fields
        // move to T.
        Device.storeRow(VIDEO, "com.example.video", 9_999_999_999_999L - 10_000_000_000L, 0, now);
        assertTrue(StartApp.describe(launch()).startsWith("9999 G 999 M 999 K "));

        Device.storeRow(VIDEO, "com.example.video", 1, 0, now);
        assertTrue(StartApp.describe(launch()).startsWith("10 T 0 G 0 M "));
    }
}
