/*
 * Sensor events arrive between start and stop. Each accelerometer event moves the level bubble.
 * Once both an accelerometer and a magnetic reading are stored, every event recomputes the heading
 * from the rotation matrix, adds the declination when true north is set, and redraws. setLocation
 * fills the declination and the sun and moon bearings. The sun and moon stay NaN, so their markers
 * are not placed, until a location is set. The arrow and readout views must be set before the
 * first heading, the arc and start views before startHeading, and the sun and moon views before
 * setLocation; only the bubble is checked for null.
 */
package com.obsazo.compass.utils;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.compass.widgets.ArcView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns accelerometer and magnetic-field events into the heading and the tilt, and shows them:
 * the dial turns against the heading, marks for the held start heading, the sun and the moon sit
 * around the dial at their bearings, and the level's bubble moves towards the raised side.
 */
public class CompassMagnetic implements SensorEventListener {
    private final SensorManager sensorManager;
    /**
     * The two sensors report independently, so the last reading of each is kept; getRotationMatrix
     * needs one of both.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    /** The heading shown, in degrees from north, true or magnetic as set. */
    private float azimuth;
    /**
     * Degrees east of magnetic north from the Earth's field model. It stays 0 until setLocation,
     * so true-north mode shows the magnetic heading before the first fix.
     */
    private float declination;
    private boolean holding;
    private float startAngle;
    /**
     * NaN means not yet known; placeOnDial leaves the marker where it is while the bearing is NaN.
     */
    private double sunAzimuth = Double.NaN;
    private double moonAzimuth = Double.NaN;

    private ImageView arrowView;
    private TextView azimuthView;
    private ArcView arcView;
    private View startDot;
    private TextView startText;
    private View sunView;
    private View moonView;
    private ImageView leveler;
    private int levelerSize;
    private float levelerLeft;
    private float levelerTop;

    public CompassMagnetic(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setArrowImageView(ImageView arrowView) {
        this.arrowView = arrowView;
    }

    public void setAzimuthTextView(TextView azimuthView) {
        this.azimuthView = azimuthView;
    }

    public void setArcView(ArcView arcView) {
        this.arcView = arcView;
    }

    public void setStartAngleViews(View startDot, TextView startText) {
        this.startDot = startDot;
        this.startText = startText;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
    }

    /** The bubble, its background's width, and its place when level. */
    public void setLeveler(ImageView leveler, int size, float left, float top) {
        this.leveler = leveler;
        this.levelerSize = size;
        this.levelerLeft = left;
        this.levelerTop = top;
    }

    /** The declination and the sun's and moon's bearings for the location, now. */
    public void setLocation(Location location) {
        // GeomagneticField takes epoch milliseconds, which do not depend on the zone. The UTC zone
        // matters for the calendar fields passed on, because SunMoonCalculator expects UTC.
        // Calendar.MONTH is zero-based, hence the +1.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), now.getTimeInMillis()).getDeclination();
        SunMoonCalculator calculator = new SunMoonCalculator(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), Math.toRadians(location.getLongitude()), Math.toRadians(location.getLatitude()));
        calculator.calcSunAndMoon();
        // The calculator gives radians from north through east; degrees put the bearings on the
        // same scale as azimuth.
        sunAzimuth = Math.toDegrees(calculator.sun.azimuth);
        moonAzimuth = Math.toDegrees(calculator.moon.azimuth);
        updateHeadingViews();
    }

    public void start() {
        // A missing sensor is skipped, and the other is still registered. With only the
        // accelerometer the bubble moves but no heading is ever computed.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /** Holds the present heading as the start angle. */
    public void startHeading() {
        holding = true;
        // Captured from the last computed heading, true or magnetic as set at that moment.
        startAngle = azimuth;
        // Math.round gives 360 for headings from 359.5 up, so % 360 shows them as 0.
        startText.setText(String.format(Locale.US, "%d°", Math.round(startAngle) % 360));
        startDot.setVisibility(View.VISIBLE);
        startText.setVisibility(View.VISIBLE);
        arcView.setVisibility(View.VISIBLE);
        updateHeadingViews();
    }

    public void stopHeading() {
        holding = false;
        startDot.setVisibility(View.INVISIBLE);
        startText.setVisibility(View.INVISIBLE);
        arcView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied out because the framework may reuse the event's values array.
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
            moveLeveler();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings are unusable, for example in free
        // fall. The heading then stays as it was.
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            // getOrientation's first value is the azimuth in radians, -π to π. In degrees, -90 is
            // west; with a declination of 10 and true north on, normalize(-80) gives 280.
            float magnetic = (float) Math.toDegrees(SensorManager.getOrientation(rotation, new float[3])[0]);
            azimuth = normalize(magnetic + (AppManager.getInstance().isTrueNorth ? declination : 0));
            updateHeadingViews();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void updateHeadingViews() {
        // For example, 359.7 rounds to 360 and % 360 makes it 0, shown as "0° N".
        int degrees = Math.round(azimuth) % 360;
        // A negative rotation turns the dial against the heading, so the dial's north keeps
        // pointing to north.
        arrowView.setRotation(-azimuth);
        azimuthView.setText(String.format(Locale.US, "%d° %s", degrees, UnitConverter.headingSymbol(degrees)));
        if (holding) {
            // Signed turn from the held angle, wrapped to -180..180. With start 350 and heading
            // 10: normalize(10 - 350 + 180) = normalize(-160) = 200, and 200 - 180 = 20, a 20°
            // turn rather than -340.
            float sweep = normalize(azimuth - startAngle + 180) - 180;
            arcView.setArc(-sweep, sweep);
            placeOnDial(startDot, startAngle);
        }
        placeOnDial(sunView, sunAzimuth);
        placeOnDial(moonView, moonAzimuth);
    }

    /** Moves a view centred on the dial out to the dial's rim at a bearing. */
    private void placeOnDial(View view, double bearing) {
        if (Double.isNaN(bearing)) return;
        // Bearing relative to the top of the screen. A body at 90° while heading 90° gives angle
        // 0: x = r·sin 0 = 0 and y = -r·cos 0 = -r, so the marker sits straight above the centre.
        double angle = Math.toRadians(bearing - azimuth);
        // Half the arrow view's width is the rim. Before layout the width is 0, so the marker
        // stays at the centre.
        float radius = arrowView.getWidth() / 2f;
        view.setTranslationX((float) (radius * Math.sin(angle)));
        view.setTranslationY((float) (-radius * Math.cos(angle)));
    }

    /** Moves the bubble from its level place towards the raised side, up to the background's rim. */
    private void moveLeveler() {
        if (leveler == null) return;
        // Each axis is the share of g along it, so both are about 0 when the device lies flat. y
        // is negated because screen y grows downward.
        float x = gravity[0] / SensorManager.GRAVITY_EARTH;
        float y = -gravity[1] / SensorManager.GRAVITY_EARTH;
        float length = (float) Math.hypot(x, y);
        // Clamped to the unit circle, since shaking can push the reading past 1 g. For x 0.9 and y
        // 0.9 the length is about 1.27, and the bubble lands on the rim at about 0.71, 0.71.
        if (length > 1) {
            x /= length;
            y /= length;
        }
        // How far the bubble can travel from its level place: half of the background width minus
        // the bubble's own width. levelerLeft and levelerTop are in the same coordinates as setX
        // and setY.
        float reach = (levelerSize - leveler.getWidth()) / 2f;
        leveler.setX(levelerLeft + x * reach);
        leveler.setY(levelerTop + y * reach);
    }

    private static float normalize(float degrees) {
        // Java's % keeps the dividend's sign, so -80 % 360 is -80; adding 360 and taking % again
        // gives 280, and 370 gives 10.
        return (degrees % 360 + 360) % 360;
    }
}
