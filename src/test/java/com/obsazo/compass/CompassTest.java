/*
 * Drives the compass page with simulated sensor readings and locations, then checks what it shows:
 * heading, the held-heading arc, the level bubble, position in each format and unit, pressure,
 * field strength with the calibration panel, and sun and moon bearings. setUp starts the weather
 * service and adds an accelerometer and a magnetometer, so those sensors exist before any test
 * launches MainActivity through start. Tests that depend on the north mode set AppManager's
 * isTrueNorth before calling start. The Device helpers do the sensing, location and view reading.
 */
package com.obsazo.compass;

import static com.obsazo.compass.Device.*;
import static org.junit.Assert.*;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import com.obsazo.compass.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.shredzone.commons.suncalc.SunPosition;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private MainActivity main;
    private View compass;

    @Before
    public void setUp() throws Exception {
        // A location leads to a weather fetch, as pressureFromTheWeatherWithoutTheSensor shows, so
        // the service is started for every test.
        startWeatherService();
        // No pressure sensor is added here; only pressureFromTheSensor adds one, so every other
        // test runs without it.
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Any AppManager or sensor setup a test needs has to come before this call.
     */
    private void start() {
        main = startMain();
        compass = page(main, CompassFragment.class);
    }

    /**
     * idle(100) runs the work the click posted, so the next assertion sees the updated views.
     */
    private void click(int id) {
        compass.findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void headingIsMagneticOrTrueByTheDeclination() {
        AppManager.getInstance().isTrueNorth = false;
        start();
        giveFix(-33.8688, 151.2093, 0, 5, 0);
        pointAt(90);
        assertEquals("90° E", text(compass, R.id.txtHeading));
        // For a magnetic heading of 90 the dial image turns to -90, opposite to the heading, so
        // its north mark keeps pointing north.
        assertEquals(-90, compass.findViewById(R.id.imgCompass).getRotation(), 0.01);
        AppManager.getInstance().isTrueNorth = true;
        pointAt(90);
        // The declination is computed for the same place at the present time, and the heading
        // becomes round(90 + declination); a declination of 12.6, for example, would give "103°
        // E".
        float declination = new GeomagneticField(-33.8688f, 151.2093f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(Math.round(90 + declination) + "° E", text(compass, R.id.txtHeading));
    }

    @Test
    public void headingHoldMarksTheStartAndTheArc() {
        AppManager.getInstance().isTrueNorth = false;
        start();
        pointAt(90);
        // The first tap holds the present heading of 90 as the start, and the second tap below
        // releases it and hides the arc.
        click(R.id.btnHeading);
        assertEquals("90°", text(compass, R.id.txtStartHeading));
        assertEquals(View.VISIBLE, compass.findViewById(R.id.arcView).getVisibility());
        pointAt(180);
        View dot = compass.findViewById(R.id.dotPartHeading);
        // After turning to 180, the held-start dot sits left of centre on the horizontal line:
        // held 90 minus present 180 is -90°, a quarter turn anticlockwise from the top.
        assertTrue(dot.getTranslationX() < 0 && Math.abs(dot.getTranslationY()) < 0.01);
        click(R.id.btnHeading);
        assertEquals(View.INVISIBLE, compass.findViewById(R.id.arcView).getVisibility());
    }

    @Test
    public void tiltMovesTheBubbleToTheRaisedSide() {
        start();
        View bubble = compass.findViewById(R.id.imgLeveler);
        float levelX = bubble.getX();
        float levelY = bubble.getY();
        // With x = -4.9 and y = 4.9, the bubble has to end up both left of and above its level
        // position.
        sense(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, -4.9f, 4.9f, 7f);
        assertTrue(bubble.getX() < levelX && bubble.getY() < levelY);
        // An x reading of 40, about four times gravity, pushes the bubble as far right as it can
        // go: its left edge is expected at the background's right edge minus the bubble's width,
        // within half a pixel.
        sense(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 40f, 0, 0);
        View background = compass.findViewById(R.id.imgLevelerBG);
        assertEquals(background.getRight() - bubble.getWidth(), bubble.getX(), 0.5);
    }

    @Test
    public void positionInEachFormatAndUnitsToggleSaved() {
        start();
        giveFix(-33.8688, 151.2093, 3500, 12, 10);
        // Degrees, minutes and seconds: 0.8688° × 60 = 52.128', and 0.128' × 60 = 7.68", shown as
        // 07.7; the negative latitude becomes S.
        assertEquals("33°52'07.7\"S", text(compass, R.id.txtLat));
        assertEquals("+/- 12.0 METER", text(compass, R.id.txtAccuracy));
        assertEquals("3500 M", text(compass, R.id.txtAlt));
        assertEquals("LOW", text(compass, R.id.txtDensity));
        ViewGroup dots = compass.findViewById(R.id.layGPSDots);
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(2).isSelected());
        // cordType 1 gives signed decimal degrees with six places, and it shows on the redraw that
        // the units toggle causes, without a new location.
        AppManager.getInstance().cordType = 1;
        click(R.id.btnImperial);
        assertEquals("-33.868800°", text(compass, R.id.txtLat));
        assertEquals("11482 FT", text(compass, R.id.txtAlt));
        // The location's speed of 10 m/s × 2.23694 = 22.37 mph, shown as 22.4.
        assertEquals("22.4 MPH", text(compass, R.id.txtSpeed));
        // Waiting 1100 ms after the toggle gives an ad time to be shown, which isAdShowed records.
        idle(1100);
        assertTrue(AppManager.getInstance().isAdShowed);
        // cordType 2 is degrees and decimal minutes, the 52.128' worked out above; a new location
        // is given so the page redraws.
        AppManager.getInstance().cordType = 2;
        giveFix(-33.8688, 151.2093, 3500, 12, 10);
        assertEquals("-33°52.128'", text(compass, R.id.txtLat));
        // Reloading AppManager from storage checks that the imperial choice was saved, not only
        // held in memory.
        AppManager.init(RuntimeEnvironment.getApplication());
        assertFalse(AppManager.getInstance().isMetric);
    }

    @Test
    public void pressureFromTheSensor() {
        addSensors(Sensor.TYPE_PRESSURE);
        start();
        sense(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 1013.25f);
        assertEquals("1013.250 mbar", text(compass, R.id.txtBarPres));
    }

    @Test
    public void pressureFromTheWeatherWithoutTheSensor() throws Exception {
        start();
        giveFix(51.5074, -0.1278, 0, 5, 0);
        // Without the sensor, the value comes from the weather reply over the network, so waitFor
        // polls with real sleeps instead of a single idle.
        waitFor(() -> text(compass, R.id.txtBarPres).equals("1012.3 mbar"));
    }

    @Test
    public void fieldStrengthAndCalibrationPanelThatBackCloses() {
        start();
        View panel = compass.findViewById(R.id.layCalibration);
        // The field (30, 40, 0) has a magnitude of √(900 + 1600) = 50 μT, and LOW accuracy opens
        // the calibration panel.
        sense(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 30, 40, 0);
        assertEquals("50 μT", text(compass, R.id.txtMagneticField));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first back press closes the panel and leaves the activity running.
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());
        // UNRELIABLE accuracy after the panel was closed does not reopen it, so the next back
        // press finishes the activity.
        sense(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_UNRELIABLE, 30, 40, 0);
        assertEquals(View.GONE, panel.getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sunAndMoonSitAtTheirBearings() {
        AppManager.getInstance().isTrueNorth = false;
        start();
        pointAt(0);
        giveFix(51.5074, -0.1278, 0, 5, 0);
        click(R.id.btnSunMoon);
        View sun = compass.findViewById(R.id.icSun);
        assertTrue(sun.isShown() && compass.findViewById(R.id.icMoon).isShown());
        double azimuth = SunPosition.compute().now().at(51.5074, -0.1278).execute().getAzimuth();
        // atan2(x, -y) turns the sun icon's offset into a bearing clockwise from the top, because
        // screen y grows downward; pointing at 0 puts north at the top of the dial.
        double shown = Math.toDegrees(Math.atan2(sun.getTranslationX(), -sun.getTranslationY()));
        // Adding 540, taking the remainder by 360 and subtracting 180 folds the difference into
        // -180..180, so a shown 359 against an azimuth of 1 gives -2 rather than 358; up to 1° is
        // allowed.
        assertEquals(0, (shown - azimuth + 540) % 360 - 180, 1);
    }
}
