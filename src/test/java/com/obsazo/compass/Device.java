/*
 * Static helpers that act as the phone and its user under Robolectric: they start the local
 * weather service, move the main looper's clock, grant location, launch MainActivity, deliver
 * locations and sensor readings, and read views by id. startMain, giveFix and sense each end with
 * idle, so the work they post to the main thread has run before a test asserts. The sensor helpers
 * go through the application's SensorManager shadow, so a sensor type has to be added with
 * addSensors before sense can find its default sensor.
 */
package com.obsazo.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.obsazo.compass.weather.YahooWeatherHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherServiceStandIn;

/** What the tests do as the phone and its user: location, time, the weather stand-in. */
class Device {
    /**
     * Because this field is static, the server started by the first caller is reused by later
     * callers instead of being started again.
     */
    static HttpServer weatherService;

    /** A fresh weather helper pointed at a running weather stand-in. */
    static void startWeatherService() throws Exception {
        if (weatherService == null) {
            // Port 0 lets the system pick a free port, and the next line reads the chosen port
            // back.
            weatherService = WeatherServiceStandIn.start(0);
        }
        System.setProperty("weather.service.url", "http://127.0.0.1:" + weatherService.getAddress().getPort() + "/forecastrss");
        // Clearing the helper's static instance makes the next use build a new helper, so none
        // carries over from an earlier test.
        ReflectionHelpers.setStaticField(YahooWeatherHelper.class, "instance", null);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs each task that falls due,
        // including delayed posts such as timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 20 ms real sleep make up the ten seconds; the sleep gives other threads
        // time to work, and the 10 ms idle then runs what they posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void grantLocation() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static MainActivity startMain() {
        // Location permission is granted before the activity is built; setup runs create, start
        // and resume, and idle(100) runs what those steps post.
        grantLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return main;
    }

    static void giveFix(double latitude, double longitude, double altitude, float accuracy, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        // Both the wall time and the elapsed-realtime stamp come from the present clocks, so the
        // location reads as new.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the location to the listeners registered with the LocationManager
        // shadow.
        shadowOf(manager).simulateLocation(fix);
        idle(100);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void addSensors(int... types) {
        for (int type : types) {
            // Each added sensor is what getDefaultSensor returns for its type afterwards.
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    static void sense(int type, int accuracy, float... values) {
        // This lookup finds a sensor only for a type that addSensors added.
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setAccuracy(accuracy).setValues(values).setTimestamp(1).build(), sensor);
        idle(10);
    }

    /** Lying flat, pointing at a magnetic heading in degrees. */
    static void pointAt(double heading) {
        // With all of gravity on z, the device lies flat with the screen facing up.
        sense(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, SensorManager.GRAVITY_EARTH);
        double h = Math.toRadians(heading);
        // The horizontal field (-20 sin h, 20 cos h) has a length of 20 and turns with h; h = 90,
        // for example, gives (-20, 0), while z stays at -40.
        sense(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, (float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -40);
    }

    static View page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Returns the root view of the first attached fragment of the given type.
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type + " is not shown");
    }

    static String text(View page, int id) {
        // The view must be a TextView; its text is turned into a String so it can be compared.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
