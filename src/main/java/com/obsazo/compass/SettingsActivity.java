/*
 * Shows the settings screen. Each toggle writes one field of the shared AppManager singleton
 * (isTrueNorth, isMetric or cordType), then reloadData repaints every toggle's selected state from
 * those fields, so the screen keeps no copy of its own. Changes reach storage only when onPause
 * calls save. The screen also stacks the ad-removal fragment, opens a support email or a share
 * chooser, and broadcasts SHOW_AD on creation and on back press.
 */
package com.obsazo.compass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obsazo.compass.utils.AppManager;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Paired toggles. After reloadData exactly one of magnetic/true and one of imperial/metric is
     * selected, and one degree button is selected when cordType is 0, 1 or 2. Any other cordType
     * leaves all three unselected.
     */
    private TextView btnMagnetic;
    private TextView btnTrue;
    private TextView btnImperial;
    private TextView btnMetric;
    private TextView btnDegree1;
    private TextView btnDegree2;
    private TextView btnDegree3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        // findViews must run before reloadData and before the listener setup below, because both
        // dereference these fields.
        findViews();
        reloadData();

        // Either flag hides the entry point. The fragment callback below re-checks the same two
        // flags once the fragment reports back.
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRemoveAds).setOnClickListener(v -> {
            // Skips the fragment transaction while the application reports no activity as visible.
            if (!NVApplication.isAnyActivityVisible()) {
                return;
            }
            // The back-stack entry means a back press pops the fragment before it finishes this
            // activity.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.adRemovalContainer, RemoveAdsFragment.getInstance(
                            () -> {
                                // v is the remove-ads button captured by the outer listener. It is
                                // hidden only if a purchase or a rewarded video actually set one
                                // of the flags by the time the fragment calls back.
                                if (AppManager.getInstance().isAdsRemovedWithRewardedVideo()
                                        || AppManager.getInstance().isAdsRemoved) {
                                    v.setVisibility(View.GONE);
                                }
                            })
                    )
                    .addToBackStack("")
                    .commit();
        });

        // Each toggle only mutates the singleton and repaints; nothing is persisted until onPause.
        btnTrue.setOnClickListener(v -> {
            AppManager.getInstance().isTrueNorth = true;
            reloadData();
        });
        btnMagnetic.setOnClickListener(v -> {
            AppManager.getInstance().isTrueNorth = false;
            reloadData();
        });
        btnMetric.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnImperial.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnDegree1.setOnClickListener(v -> {
            AppManager.getInstance().cordType = 0;
            reloadData();
        });
        btnDegree2.setOnClickListener(v -> {
            AppManager.getInstance().cordType = 1;
            reloadData();
        });
        btnDegree3.setOnClickListener(v -> {
            AppManager.getInstance().cordType = 2;
            reloadData();
        });
        findViewById(R.id.btnSupport).setOnClickListener(v -> {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            email.setType("message/rfc822");
            // An ACTION_SEND intent that no app can handle makes startActivity throw, so that case
            // becomes a toast instead of a crash.
            try {
                startActivity(email);
            } catch (Exception ignored) {
                Toast.makeText(NVApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.btnTell).setOnClickListener(v -> {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\n" +
                    "https://play.google.com/store/apps/details?id=com.obsazo.compass");
            startActivity(Intent.createChooser(sharingIntent, "Share Compass G241"));
        });

        // Sent on every onCreate, which includes recreation after a configuration change.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back press sends SHOW_AD, but btnBack calls finish directly and does not.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers every way of leaving, since the toggle listeners change only
        // in-memory fields.
        AppManager.getInstance().save();
    }

    /**
     * Derives all seven selected states from the singleton, so calling it after any single change
     * keeps the paired buttons mutually exclusive.
     */
    private void reloadData() {
        btnTrue.setSelected(AppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!AppManager.getInstance().isTrueNorth);
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);
        btnDegree1.setSelected(AppManager.getInstance().cordType == 0);
        btnDegree2.setSelected(AppManager.getInstance().cordType == 1);
        btnDegree3.setSelected(AppManager.getInstance().cordType == 2);
    }

    private void findViews() {
        btnTrue = findViewById(R.id.btnTrue);
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDegree1 = findViewById(R.id.btnDegree1);
        btnDegree2 = findViewById(R.id.btnDegree2);
        btnDegree3 = findViewById(R.id.btnDegree3);
    }
}
