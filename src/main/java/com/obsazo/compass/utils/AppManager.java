package com.obsazo.compass.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * App-wide state: the last GPS fix, the settings and whether ads are removed. NVApplication
 * creates it at each start from the saved settings.
 */
public class AppManager {
    /** How long a watched rewarded video keeps ads away. */
    public static final long REWARDED_VIDEO_PERIOD = 24 * 60 * 60 * 1000L;

    private static AppManager instance;

    private final SharedPreferences preferences;
    public Location currentLocation;
    public boolean isMetric;
    public boolean isTrueNorth;
    /** 0 degrees, minutes and seconds; 1 decimal degrees; 2 degrees and decimal minutes. */
    public int cordType;
    public boolean isAdsRemoved;
    public boolean isAdShowed;
    /** When the last rewarded video was watched, in milliseconds since the epoch. */
    public long rewardedVideoTime;

    private AppManager(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        isMetric = preferences.getBoolean("isMetric", true);
        isTrueNorth = preferences.getBoolean("isTrueNorth", true);
        cordType = preferences.getInt("cordType", 0);
        isAdsRemoved = preferences.getBoolean("isAdsRemoved", false);
        rewardedVideoTime = preferences.getLong("rewardedVideoTime", 0);
    }

    public static void init(Context context) {
        instance = new AppManager(context);
    }

    public static AppManager getInstance() {
        return instance;
    }

    public boolean isAdsRemovedWithRewardedVideo() {
        return System.currentTimeMillis() - rewardedVideoTime < REWARDED_VIDEO_PERIOD;
    }

    public void save() {
        preferences.edit()
                .putBoolean("isMetric", isMetric)
                .putBoolean("isTrueNorth", isTrueNorth)
                .putInt("cordType", cordType)
                .putBoolean("isAdsRemoved", isAdsRemoved)
                .putLong("rewardedVideoTime", rewardedVideoTime)
                .apply();
    }
}
