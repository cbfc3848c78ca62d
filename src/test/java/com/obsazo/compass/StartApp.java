/*
 * Walks through the launch as a user would: SplashActivity, then PermissionsActivity built from
 * the intent the splash started, then MainActivity built from the intent the permission result
 * started, printing each activity reached. A location read from the lat and lng properties, with
 * London's coordinates as the default, goes to MainActivity. Once the weather page shows a city,
 * every visible text on the compass and weather pages is printed.
 */
package com.obsazo.compass;

import static com.obsazo.compass.Device.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app started from its launcher as a device would, the weather stand-in on loopback: location
 * granted when asked, one GPS fix given (-Dlat, -Dlng), and what the main screen shows printed.
 * The test run leaves it out; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static Intent next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // If nothing was started, getComponent on the null intent throws, and the walk stops at
        // the step that failed to open the next activity.
        System.out.println("-> " + intent.getComponent().getShortClassName());
        return intent;
    }

    @Test
    public void start() throws Exception {
        startWeatherService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Five seconds covers the splash's ad or its fallback timer.
        idle(5000);
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class, next()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        grantLocation();
        // new int[2] holds two zeros, and zero is PackageManager.PERMISSION_GRANTED, so both
        // permissions come back granted.
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next()).setup().get();
        giveFix(Double.parseDouble(System.getProperty("lat", "51.5074")), Double.parseDouble(System.getProperty("lng", "-0.1278")), 35, 4, 1.5f);
        View weather = page(main, WeatherFragment.class);
        // The city text appears only once the weather reply has arrived.
        waitFor(() -> text(weather, R.id.txtCity).length() > 0);
        print(page(main, CompassFragment.class));
        print(weather);
    }

    private static void print(View view) {
        // Only shown TextViews are printed, depth first, with newlines replaced by " | " so each
        // view prints on one line.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText().toString().replace("\n", " | "));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
