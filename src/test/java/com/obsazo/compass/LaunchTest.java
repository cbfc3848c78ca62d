/*
 * Steps through the launch chain on Robolectric's clock: SplashActivity waits for an interstitial
 * ad or a timer, then opens PermissionsActivity when location is not granted or MainActivity when
 * it is. PermissionsActivity opens MainActivity once the location permissions come back granted.
 * Each test reads the activities that were started, in order, through next.
 * InterstitialAd.loadMillis sets when the ad loads; the test that changes it sets it back to 1000.
 */
package com.obsazo.compass;

import static com.obsazo.compass.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.InterstitialAd;
import com.obsazo.compass.utils.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static String next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Takes the next started activity and returns its short class name, such as
        // ".MainActivity", or null when nothing was started.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void splashShowsAnAdThenAsksForLocation() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // By 1100 ms the ad has been shown, and with location not granted the splash goes on to
        // PermissionsActivity.
        idle(1100);
        assertTrue(AppManager.getInstance().isAdShowed);
        assertEquals(".PermissionsActivity", next());
    }

    @Test
    public void splashWithoutAdsWaitsTwoSecondsThenOpensMain() {
        grantLocation();
        AppManager.getInstance().isAdsRemoved = true;
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With ads removed, the splash waits two seconds: nothing has opened at 1900 ms, and
        // MainActivity has opened by 2100 ms.
        idle(1900);
        assertNull(next());
        idle(200);
        assertEquals(".MainActivity", next());
    }

    @Test
    public void splashGoesOnAfterFiveSecondsWhenTheAdCannotShow() {
        // create alone leaves the activity unstarted, so the ad cannot show and the splash moves
        // on only at the five-second mark.
        Robolectric.buildActivity(SplashActivity.class).create();
        idle(4900);
        assertNull(next());
        idle(200);
        assertFalse(AppManager.getInstance().isAdShowed);
        assertEquals(".PermissionsActivity", next());
    }

    @Test
    public void anAdLoadedAfterTheFallbackIsNotShown() {
        // The ad now loads at 6000 ms, after the 5000 ms fallback has already opened
        // PermissionsActivity.
        InterstitialAd.loadMillis = 6000;
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(5100);
        assertEquals(".PermissionsActivity", next());
        idle(1000);
        // loadMillis is set back before the assertions, so it is restored even when one of them
        // fails.
        InterstitialAd.loadMillis = 1000;
        assertFalse(AppManager.getInstance().isAdShowed);
        assertNull(next());
    }

    @Test
    public void leavingTheSplashOpensNothingLater() {
        // After destroy, no timer opens anything, even past five seconds.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        idle(5100);
        assertNull(next());
    }

    @Test
    public void refusedLocationIsExplainedAndGrantedOpensMain() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Drops the intents started during setup, so next sees only what the permission results
        // cause.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // With the first permission denied and the second granted, nothing opens and the
        // explanation starting with "Without" appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertNull(next());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.txtPermissions).startsWith("Without"));
        grantLocation();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(".MainActivity", next());
    }
}
