/*
 * Tests two FlowTool helpers without an Android runtime. formatBytes turns a byte count into a
 * short label. collectTopApps fills caller-owned lists with one network's ring-chart slices.
 * flow() sets only a package name and the two download counts, so every other field keeps its
 * default, and the map keys stand in for uids.
 */
package com.garveno.garveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garveno.garveno.base.FlowAnnularView;
import com.garveno.garveno.base.FlowTool;
import com.garveno.garveno.uidflow.AddFlow;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowToolTest {

    private static AddFlow flow(String packageName, long downWifi, long downMobile) {
        AddFlow flow = new AddFlow(null, null);
        flow.setAppPackname(packageName);
        flow.setDownWifi(downWifi);
        flow.setDownMobile(downMobile);
        return flow;
    }

    @Test
    public void formatBytesChangesUnitAboveEachThousand() {
        // The unit changes only above each thousand: 1000 stays in bytes but 1001 becomes 1.0K.
        // One decimal is kept below 100 of a unit, and none from 100 up.
        assertEquals("1000B", FlowTool.formatBytes(1000));
        assertEquals("1.0K", FlowTool.formatBytes(1001));
        assertEquals("99.5K", FlowTool.formatBytes(99_500));
        assertEquals("100K", FlowTool.formatBytes(100_000));
        assertEquals("1000K", FlowTool.formatBytes(1_000_000));
        assertEquals("1.0M", FlowTool.formatBytes(1_000_001));
        assertEquals("1.5G", FlowTool.formatBytes(1_500_000_000L));
        assertEquals("250T", FlowTool.formatBytes(250_000_000_000_000L));
    }

    @Test
    public void collectTopAppsKeepsLargeAppsAndMergesTheRestLargestFirst() {
        Map<Integer, AddFlow> all = new HashMap<>();
        all.put(1, flow("mail", 30, 900));
        all.put(2, flow("video", 800, 0));
        all.put(3, flow("news", 20, 100));
        all.put(4, flow("chat", 150, 0));
        List<Long> flows = new ArrayList<>();
        List<String> names = new ArrayList<>();

        // WiFi totals 1000, so a fraction of 0.08 puts the cut at 80. Video 800 and chat 150 keep
        // their own slices, while mail 30 and news 20 merge into one 50-byte slice named after
        // mail, the larger of the two.
        FlowTool.collectTopApps(all, flows, names, FlowAnnularView.TYPE_WIFI, 0.08f);
        assertEquals(Arrays.asList(800L, 150L, 50L), flows);
        assertEquals(Arrays.asList("video", "chat", "mail"), names);

        // The same lists come back refilled rather than appended to. On mobile, mail 900 and news
        // 100 pass the cut, and the two apps with no mobile traffic leave a rest slice of 0.
        FlowTool.collectTopApps(all, flows, names, FlowAnnularView.TYPE_MOBILE, 0.08f);
        assertEquals(Arrays.asList(900L, 100L, 0L), flows);
    }

    @Test
    public void collectTopAppsGivesNoSlicesWithoutTraffic() {
        Map<Integer, AddFlow> all = new HashMap<>();
        all.put(1, flow("video", 0, 5000));
        List<Long> flows = new ArrayList<>(Arrays.asList(1L));
        List<String> names = new ArrayList<>(Arrays.asList("old"));

        // With no WiFi traffic at all, the lists lose even the entries they held before the call.
        FlowTool.collectTopApps(all, flows, names, FlowAnnularView.TYPE_WIFI, 0.08f);
        assertTrue(flows.isEmpty() && names.isEmpty());
    }
}
