/*
 * Hosts a two-page ViewPager, with the compass at position 0 and the weather at 1, and is where
 * GPS fixes enter the app. Each fix is written to the shared AppManager state and announced with a
 * LOCATION_UPDATED local broadcast. Only the first fix since AppManager was created also starts a
 * weather fetch. GPS updates run only between onResume and onPause. A SHOW_AD broadcast starts an
 * interstitial load, and the ad listener shows the loaded ad only if some activity of the app is
 * still resumed. Back first lets a CompassFragment close its calibration view.
 */
package com.obsazo.compass;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obsazo.compass.utils.AppManager;
import com.obsazo.compass.weather.YahooWeatherHelper;

/**
 * The compass and weather pages. It feeds GPS fixes to AppManager.currentLocation and shows an
 * interstitial on SHOW_AD unless ads are removed.
 */
public class MainActivity extends AppCompatActivity {
    private LocationManager locationManager;
    private InterstitialAd interstitialAd;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Checked before the assignment below. Once currentLocation holds a fix, later fixes
            // only update it and broadcast, with no further weather fetch.
            boolean first = AppManager.getInstance().currentLocation == null;
            AppManager.getInstance().currentLocation = location;
            if (first) {
                YahooWeatherHelper.getInstance().updateWeather(location);
            }
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.LOCATION_UPDATED));
        }
    };

    private final BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A rewarded video watched within the last REWARDED_VIDEO_PERIOD or a bought no-ads
            // item is enough to skip the ad.
            if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
                return;
            }
            // Skips the request while one is in flight or an ad is already waiting, so repeated
            // SHOW_AD broadcasts don't stack loads. An ad that is already loaded is not shown
            // here; only onAdLoaded shows it.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new CompassFragment() : new WeatherFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The load finishes asynchronously. If the user left every activity of the app
                // meanwhile, the ad stays loaded but unshown, and isAdShowed is not set.
                if (NVApplication.isAnyActivityVisible()) {
                    AppManager.getInstance().isAdShowed = true;
                    interstitialAd.show();
                }
            }
        });
        // Registered in onCreate and removed in onDestroy, so the receiver also hears SHOW_AD
        // while the activity is paused; the visibility check in onAdLoaded then decides.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * minTime 1000 ms with minDistance 0 asks for a GPS fix about every second, even when the
     * device does not move.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // SplashActivity and PermissionsActivity open this screen only with location granted.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so the listener is registered at most once and GPS is off while
        // this screen is not in front.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
    }

    @Override
    public void onBackPressed() {
        // Walks the fragments the pager has attached. The first CompassFragment that reports it
        // closed its calibration view consumes the back press.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CompassFragment && ((CompassFragment) fragment).closeCalibrationView()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
