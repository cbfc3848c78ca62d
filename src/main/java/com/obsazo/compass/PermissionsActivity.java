/*
 * Requests both location permissions as soon as it opens, and again on each tap of the grant
 * button. When every requested permission comes back granted, it starts MainActivity in a fresh
 * task. Otherwise it replaces the explanatory text and waits for another tap.
 */
package com.obsazo.compass;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Asks for fine and coarse location, and opens the main screen once both are granted.
 */
public class PermissionsActivity extends AppCompatActivity {
    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        findViewById(R.id.btnGrant).setOnClickListener(v -> requestLocation());
        requestLocation();
    }

    private void requestLocation() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false for an empty result array, which Android delivers when the request is
        // interrupted, so an empty answer never counts as granted. The loop then ANDs in each
        // result, so a single denial is enough to fail.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes this activity and any others from the task, so Back
            // on the main screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            ((TextView) findViewById(R.id.txtPermissions)).setText(
                    "Without fine and coarse location the compass cannot show your position, true north, the weather or the sun and moon. Tap Allow location to grant them.");
        }
    }
}
