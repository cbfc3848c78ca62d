/*
 * Checks the settings screen and purchases: saved choices, the support and tell-a-friend intents,
 * the SHOW_AD broadcasts, purchase answers from BillingClient, and the rewarded video. click
 * searches from the window's root view, and idle(100) then runs what the tap posted, including the
 * purchase answer that BillingClient posts to the main thread. buy sets how the next purchase is
 * answered and then puts back USER_CANCELED in a finally block, so a tap made outside buy gets an
 * unpaid answer.
 */
package com.obsazo.compass;

import static com.obsazo.compass.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.obsazo.compass.utils.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static void click(View screen, int id) {
        // Searching from the root view finds any view in the window, not only those under screen.
        screen.getRootView().findViewById(id).performClick();
        idle(100);
    }

    /** Taps Buy with the billing stand-in answering so, then unpaid again. */
    private static void buy(View screen, int answer) {
        try {
            BillingClient.answerPurchasesWith(answer);
            click(screen, R.id.btnBuy);
        } finally {
            // Unpaid is restored even if the click throws, so a later test does not inherit a paid
            // answer.
            BillingClient.answerPurchasesWith(BillingClient.BillingResponse.USER_CANCELED);
        }
    }

    @Test
    public void choicesAreSelectedAndReadBackAtTheNextStart() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View screen = settings.get().getWindow().getDecorView();
        // Magnetic is chosen over true north, imperial over metric, and btnDegree3 over
        // btnDegree1.
        click(screen, R.id.btnMagnetic);
        click(screen, R.id.btnImperial);
        click(screen, R.id.btnDegree3);
        assertTrue(screen.findViewById(R.id.btnMagnetic).isSelected() && !screen.findViewById(R.id.btnTrue).isSelected());
        // The pause comes before AppManager.init reads the stored settings again, and a new
        // SettingsActivity then shows what was read.
        settings.pause();
        AppManager.init(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(screen.findViewById(R.id.btnImperial).isSelected() && !screen.findViewById(R.id.btnMetric).isSelected());
        assertTrue(screen.findViewById(R.id.btnDegree3).isSelected() && !screen.findViewById(R.id.btnDegree1).isSelected());
        assertFalse(AppManager.getInstance().isTrueNorth);
    }

    @Test
    public void supportMailTellAFriendAndBackAskForAds() {
        AtomicInteger adsAsked = new AtomicInteger();
        // The receiver counts SHOW_AD broadcasts; it is registered before the activity starts, so
        // no broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adsAsked.incrementAndGet();
            }
        }, new IntentFilter(NVApplication.SHOW_AD));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        click(screen, R.id.btnSupport);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // The support action starts a mail intent of type message/rfc822 with the subject
        // "Compass".
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Compass", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(screen, R.id.btnTell);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        settings.onBackPressed();
        // idle(10) runs what the back press posts before counting; across support, tell-a-friend
        // and back, exactly two SHOW_AD broadcasts arrive.
        idle(10);
        assertTrue(settings.isFinishing());
        assertEquals(2, adsAsked.get());
    }

    @Test
    public void purchaseAnswersUnpaidUntilATestPays() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        click(screen, R.id.btnRemoveAds);
        // The price comes from the SKU details, which list every requested item at US$0.99.
        assertEquals("US$0.99", text(screen, R.id.txtPrice));
        // A plain tap gets the default unpaid answer, so ads stay on.
        click(screen, R.id.btnBuy);
        assertFalse(AppManager.getInstance().isAdsRemoved);
        buy(screen, BillingClient.BillingResponse.OK);
        assertTrue(AppManager.getInstance().isAdsRemoved);
        assertEquals(View.GONE, screen.findViewById(R.id.btnRemoveAds).getVisibility());
        // After payment, btnBuy is no longer in the window at all, while btnRemoveAds is only
        // hidden with GONE.
        assertNull(screen.findViewById(R.id.btnBuy));
    }

    @Test
    public void alreadyOwnedItemIsRestored() {
        View compass = page(startMain(), CompassFragment.class);
        click(compass, R.id.btnRemoveAds);
        // ITEM_ALREADY_OWNED counts as a restore and removes ads just as a payment does.
        buy(compass, BillingClient.BillingResponse.ITEM_ALREADY_OWNED);
        assertTrue(AppManager.getInstance().isAdsRemoved);
        assertEquals(View.GONE, compass.findViewById(R.id.btnRemoveAds).getVisibility());
    }

    @Test
    public void rewardedVideoRemovesAdsForADay() {
        MainActivity main = startMain();
        View compass = page(main, CompassFragment.class);
        click(compass, R.id.btnRemoveAds);
        // Waits a second before the video button is tapped.
        idle(1000);
        click(compass, R.id.btnWatchVideo);
        assertTrue(AppManager.getInstance().isAdsRemovedWithRewardedVideo());
        assertEquals(View.GONE, compass.findViewById(R.id.btnRemoveAds).getVisibility());
        // While the reward lasts, a SHOW_AD broadcast shows no ad.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle(1100);
        assertFalse(AppManager.getInstance().isAdShowed);
        // Moving rewardedVideoTime back by one full REWARDED_VIDEO_PERIOD makes the reward that
        // much older, so it has lapsed.
        AppManager.getInstance().rewardedVideoTime -= AppManager.REWARDED_VIDEO_PERIOD;
        assertFalse(AppManager.getInstance().isAdsRemovedWithRewardedVideo());
    }
}
