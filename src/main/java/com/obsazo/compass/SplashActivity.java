/*
 * Shows a splash screen, then routes to MainActivity when both location permissions are granted
 * and to PermissionsActivity otherwise. With ads removed it waits a fixed two seconds. Otherwise
 * it loads an interstitial with a five-second CountDownTimer fallback, and whichever comes first
 * of ad close, load failure, timeout or resume with a loaded ad calls openMainActivity. That
 * method cancels the timer and detaches the ad listener, and onDestroy does the same and also
 * clears the pending handler post.
 */
package com.obsazo.compass;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.obsazo.compass.utils.AppManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends AppCompatActivity {
    private CountDownTimer timer;
    private InterstitialAd mInterstitialAd;
    /**
     * Created during construction on the main thread, so delayed posts run there. It is used only
     * for the two-second ads-removed delay.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            handler.postDelayed(this::openMainActivity, 2000);
        } else {
            initAdMob();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers an ad that loaded while no activity was visible. onAdLoaded then neither showed
        // it nor cleared the field, so returning to this screen moves on without showing it.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            openMainActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the splash is left, nothing may open the next screen.
        handler.removeCallbacksAndMessages(null);
        if (timer != null)
            timer.cancel();
        // The empty listener stops a still-loading ad from launching a screen after this activity
        // is gone.
        if (mInterstitialAd != null)
            mInterstitialAd.setAdListener(new AdListener() {});
    }

    private void initAdMob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                openMainActivity();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is shown only while an activity is visible. Otherwise the timer keeps
                // running, and either the fallback or onResume moves on.
                if (NVApplication.isAnyActivityVisible()) {
                    AppManager.getInstance().isAdShowed = true;
                    mInterstitialAd.show();
                    // Clearing the field keeps onResume and openMainActivity away from the ad
                    // being shown, so its listener stays attached and onAdClosed performs the move
                    // on.
                    mInterstitialAd = null;
                    timer.cancel();
                }
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }
        });

        loadAds();
    }

    private void openMainActivity() {
        // Several paths lead here (ad closed, load failed, timeout, resume). Cancelling the timer
        // prevents a second launch from the fallback; dropping the listener, one from a late ad.
        if (timer != null)
            timer.cancel();
        if (mInterstitialAd != null)
            mInterstitialAd.setAdListener(new AdListener() {});
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes the splash from the back stack, so pressing back
            // never returns here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void loadAds() {

        // The guard makes a repeated call harmless: no second request and no second timer while an
        // ad is loading or loaded.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mInterstitialAd.loadAd(adRequest);

            // Fallback: continue without the ad if it hasn't loaded within 5 seconds
            timer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    AppManager.getInstance().isAdShowed = false;
                    openMainActivity();
                }
            };

            timer.start();
        }
    }
}
