/*
 * Handles the refresh button. It requests new weather for the current location, blanks the
 * fragment's location fields, and holds the fragment's setDataDeny lock for 1300 ms so that
 * location updates cannot refill the fields right away.
 */
package com.obsazo.compass;

import android.os.Handler;
import android.view.View;

import com.obsazo.compass.utils.AppManager;
import com.obsazo.compass.weather.YahooWeatherHelper;

class RefreshClickListener implements View.OnClickListener {
    final CompassFragment fragment;

    RefreshClickListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Taps while the lock is held are ignored.
        if (fragment.setDataDeny) return;

        YahooWeatherHelper.getInstance().updateWeather(AppManager.getInstance().currentLocation);
        fragment.setDataDeny = true;
        fragment.txtLat.setText("");
        fragment.txtLng.setText("");
        fragment.txtCourse.setText("");
        fragment.txtAccuracy.setText("");
        fragment.txtAlt.setText("");
        fragment.txtSpeed.setText("");
        fragment.txtDensity.setText("");
        // This Handler uses the looper of the click's thread, which is the main thread, so the
        // reset runs there.
        new Handler().postDelayed(() -> fragment.setDataDeny = false, 1300);
    }
}
