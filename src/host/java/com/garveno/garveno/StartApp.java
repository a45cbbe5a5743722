package com.garveno.garveno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garveno.garveno.service.FlowStoreService;
import com.garveno.garveno.uidflow.AddFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The start command: Robolectric hosts the app as a device would. It installs the other apps given
 * in run.apps (package:uid pairs, each with a plain solid-colour icon), sets the network from
 * run.network (WIFI, MOBILE or none), launches MainActivity and creates the service it starts.
 * For run.seconds it lets the main looper run and prints the screen each time it changes; then it
 * saves the screen to run.png and prints how many rows the database holds. The counters come from
 * the device stand-in, stubs/uid_stat.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Icons take these colours in turn by an entry's position in run.apps, empty entries included,
     * so the sixth app reuses the first colour.
     */
    private static final int[] ICON_COLORS = {Color.rgb(0x8E, 0x24, 0xAA), Color.rgb(0xE6, 0x51, 0x00),
            Color.rgb(0x00, 0x83, 0x8F), Color.rgb(0x5D, 0x40, 0x37), Color.rgb(0x1A, 0x23, 0x7E)};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The device shows each app's own icon; this app's comes from its manifest.
        shadowOf(pm).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(pm));
        // An unset property gives one empty entry, which the loop skips. Every other entry must be
        // package:uid; one without a colon, or with a uid that is not a number, stops the run with
        // an exception.
        String[] apps = System.getProperty("run.apps", "").split(",");
        for (int i = 0; i < apps.length; i++) {
            if (!apps[i].isEmpty()) {
                String[] pair = apps[i].split(":");
                installApp(pair[0], Integer.parseInt(pair[1]), ICON_COLORS[i % ICON_COLORS.length]);
            }
        }
        // This is set before the launch so that the first screen already ticks the box of this
        // network.
        setNetwork(System.getProperty("run.network", "none"));

        // setup() takes the activity through create, start and resume. The app's request to start
        // its service is only queued here.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not create started services by itself, so this call must come after the
        // launch that queued the intent.
        startService();

        // run.seconds is in whole seconds; the default of 20 gives 20000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("run.seconds", "20"));
        String shown = null;
        // With do-while, the looper idles and the screen prints once even when run.seconds is 0.
        do {
            // Real time must pass for the app's timer threads to post their work; idle() then runs
            // whatever is due on the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            String screen = describe(activity);
            // Only changes are printed, so each distinct screen gives one line.
            if (!screen.equals(shown)) {
                System.out.println("screen: " + screen);
                shown = screen;
            }
        } while (System.currentTimeMillis() < end);

        // The decor view must be laid out, because a zero width or height makes createBitmap
        // throw.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("run.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved the screen to " + png);
        // This counts every AddFlow row, whatever its day.
        System.out.println("database rows: " + DataSupport.findAll(AddFlow.class).size());
    }

    /** Installs another app with the given uid and a plain icon of one colour. */
    public static void installApp(String packageName, int uid, int color) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This uid ties the package to its counter directory under /proc/uid_stat.
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
    }

    /** Makes WIFI or MOBILE the active network; any other name leaves the device without one. */
    public static void setNetwork(String name) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (name.equals("WIFI") || name.equals("MOBILE")) {
            int type = name.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            // Setting the name makes getTypeName() return WIFI or MOBILE, the same string as name.
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        // A null info clears the active network, so the device reads as offline.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Creates the service that the app asked to start, as the device does. */
    public static FlowStoreService startService() {
        // This takes the intent off the queue. A second call returns the next one, or null when
        // the app started none.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only onCreate runs; onStartCommand is not called.
        return intent == null ? null : Robolectric.buildService(FlowStoreService.class, intent).create().get();
    }

    /** What the screen shows: the three number and unit fields and the boxes, or its message. */
    public static String describe(Activity activity) {
        TextView first = activity.findViewById(R.id.tvFstNum);
        // Without the main layout, as on a device with no counters, the text of the single content
        // view is returned instead.
        if (first == null) {
            View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            return content instanceof TextView ? ((TextView) content).getText().toString() : String.valueOf(content);
        }
        StringBuilder screen = new StringBuilder();
        int[] fields = {R.id.tvFstNum, R.id.tvFstUnit, R.id.tvSndNum, R.id.tvSndUnit, R.id.tvThdNum, R.id.tvThdUnit};
        for (int i = 0; i < fields.length; i++) {
            // Each field is followed by one space and each box begins with one, so two spaces
            // stand before the first box, as in "0 M 3 K 0 B  [ ] 2G/3G/4G [x] WiFi".
            screen.append(((TextView) activity.findViewById(fields[i])).getText()).append(" ");
        }
        for (int box : new int[] {R.id.cbMobile, R.id.cbWifi}) {
            CheckBox checkBox = activity.findViewById(box);
            screen.append(checkBox.isChecked() ? " [x] " : " [ ] ").append(checkBox.getText());
        }
        return screen.toString();
    }
}
