/*
 * Keeps the application Context and PackageManager in static fields for code that has no Context,
 * and initialises LitePal at startup. Both getters return null until onCreate has run.
 */
package com.garveno.garveno.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import org.litepal.LitePal;

public class MyApplication extends Application {

    private static Context appContext;
    private static PackageManager packageManager;

    public static Context getAppContext() {
        return appContext;
    }

    public static PackageManager getAppPackageManager() {
        return packageManager;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        packageManager = getPackageManager();
        LitePal.initialize(appContext);
    }
}
