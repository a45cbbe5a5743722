package com.garveno.garveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garveno.garveno.uidflow.AddFlow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The device's side in tests: its per-app counters (under stubs/uid_stat.sh) and stored rows. */
public final class Device {
    /**
     * There is one directory per uid, holding the tcp_rcv and tcp_snd counters that setCounters
     * writes.
     */
    private static final File UID_STAT = new File("/proc/uid_stat");

    /** Removes every counter left by an earlier test. */
    public static void clearCounters() {
        // listFiles gives null when the directory is missing, and then there is nothing to clear.
        File[] uids = UID_STAT.listFiles();
        for (File uid : uids == null ? new File[0] : uids) {
            for (File counter : uid.listFiles()) {
                // A directory can only be deleted once it is empty, so its counters go first.
                counter.delete();
            }
            uid.delete();
        }
    }

    public static void setCounters(int uid, long received, long sent) throws IOException {
        File dir = new File(UID_STAT, Integer.toString(uid));
        dir.mkdirs();
        // FileWriter truncates the file, so new values replace the old ones rather than adding to
        // them.
        try (FileWriter rcv = new FileWriter(new File(dir, "tcp_rcv")); FileWriter snd = new FileWriter(new File(dir, "tcp_snd"))) {
            rcv.write(received + "\n");
            snd.write(sent + "\n");
        }
    }

    /** Saves a row of download traffic for uid, updated at the given time. */
    public static void storeRow(int uid, String packageName, long downWifi, long downMobile, long updateTime) {
        AddFlow row = new AddFlow(null, null);
        row.setAppUid(uid);
        row.setAppPackname(packageName);
        row.setDownWifi(downWifi);
        row.setDownMobile(downMobile);
        // The upload fields stay zero, and allBytes is the sum of the downloads.
        row.setAllBytes(downWifi + downMobile);
        row.setUpdateTime(updateTime);
        row.save();
    }

    /** The java.util.Timer threads that are alive now. */
    public static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-0, Timer-1 and so on.
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** The one timer thread that is alive now and was not among before. */
    public static Thread newTimerThread(Set<Thread> before) {
        Set<Thread> started = timerThreads();
        started.removeAll(before);
        // This fails if no timer started, or if more than one did.
        assertEquals(1, started.size());
        return started.iterator().next();
    }

    /** The open file descriptors of this process. */
    public static int openFiles() {
        // This works on Linux only; the directory has one entry per open descriptor.
        return new File("/proc/self/fd").list().length;
    }

    /** Lets the main looper run until the screen shows expected, or fails after timeoutMillis. */
    public static void awaitScreen(Activity activity, String expected, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!StartApp.describe(activity).startsWith(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screen is read once more after the loop, so a match on the last idle still passes.
        String shown = StartApp.describe(activity);
        assertTrue("expected " + expected + ", screen shows " + shown, shown.startsWith(expected));
    }
}
