/*
 * Runs once per process, before any activity. It keeps the application context in a static for
 * code that has no Context, and builds the AppManager singleton from the saved preferences. It
 * counts resumed activities through lifecycle callbacks. The count goes up on each
 * onActivityResumed and down on each onActivityPaused, so it is above zero only while an activity
 * of this app is in the foreground. MainActivity reads it before showing a loaded interstitial.
 */
package com.obsazo.compass;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obsazo.compass.utils.AppManager;

/**
 * Loads the saved settings at start and tracks whether one of the app's activities is resumed.
 */
public class NVApplication extends Application {
    /** Local broadcast: AppManager.currentLocation holds a new GPS fix. */
    public static final String LOCATION_UPDATED = "com.obsazo.compass.LOCATION_UPDATED";
    /** Local broadcast: a place where an interstitial may be shown. */
    public static final String SHOW_AD = "com.obsazo.compass.SHOW_AD";

    private static Context context;
    private static int resumedActivities;

    public static Context getContext() {
        return context;
    }

    public static boolean isAnyActivityVisible() {
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resumedActivities = 0;
        // Must run before any activity calls AppManager.getInstance(), which returns null until
        // then.
        AppManager.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
