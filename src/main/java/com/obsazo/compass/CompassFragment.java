/*
 * Drives the main compass screen: heading, GPS position readouts, barometric pressure, magnetic
 * field strength and a calibration overlay. onViewCreated wires the views into CompassMagnetic,
 * registers for location broadcasts, and registers the pressure and magnetic sensors. If there is
 * no barometer, the weather helper's callback supplies the pressure text instead. Every location
 * change goes through update(), which formats the values using AppManager's coordinate type and
 * metric flag. update() is skipped while setDataDeny is set by RefreshClickListener.
 * onResume/onPause start and stop the compass and sensors, and onDestroyView undoes the
 * registrations made in onViewCreated.
 */
package com.obsazo.compass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.compass.utils.AppManager;
import com.obsazo.compass.utils.CompassMagnetic;
import com.obsazo.compass.utils.CustomTypefaceSpan;
import com.obsazo.compass.utils.Typefaces;
import com.obsazo.compass.utils.UnitConverter;
import com.obsazo.compass.weather.WeatherCallBack;
import com.obsazo.compass.weather.WeatherInfo;
import com.obsazo.compass.weather.YahooWeatherHelper;
import com.obsazo.compass.widgets.ArcView;

import java.util.Locale;

public class CompassFragment extends Fragment implements SensorEventListener {

    /**
     * Milliseconds (30 s) compared against a currentTimeMillis difference in onAccuracyChanged.
     */
    private static final int CALIBRATION_CHECK_DELAY = 30000;
    /**
     * These text fields and setDataDeny are package-private so that RefreshClickListener can clear
     * them and set the lock.
     */
    TextView txtLat;
    TextView txtLng;
    TextView txtCourse;
    TextView txtAccuracy;
    TextView txtAlt;
    TextView txtSpeed;
    TextView txtDensity;
    private LinearLayout layGPSDots;
    private CompassMagnetic compass;
    private ImageView imgLeveler;
    private ImageView imgLevelerBG;
    private ArcView arcView;
    private ImageView btnImperial;
    private ImageView btnMetric;
    private TextView txtHeading;
    private ImageView imgAlt;
    private ImageView imgSpeed;
    private ImageView imgCompass;
    private ImageView btnHeading;
    private SensorManager mSensorManager;
    private TextView txtMagneticField;
    private TextView txtBarPres;
    private Group laySunMoon;
    private View layCalibration;
    private View dotPartHeading;
    private TextView txtStartHeading;
    /**
     * Zero means the overlay was never closed. Because currentTimeMillis minus 0 is far above
     * 30000, the first low-accuracy reading shows the overlay at once.
     */
    private long calibrationDialogCloseTime = 0;
    /**
     * While true, update() ignores location data. RefreshClickListener sets it for 1300 ms, and
     * onResume clears it.
     */
    boolean setDataDeny = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compass, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        initListeners(view);
        compass = new CompassMagnetic(getActivity());
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView(txtHeading);
        compass.setArcView(arcView);
        compass.setStartAngleViews(dotPartHeading, txtStartHeading);
        compass.setSunView(view.findViewById(R.id.icSun));
        compass.setMoonView(view.findViewById(R.id.icMoon));

        // Positions and sizes are only known after layout, so this adjustment runs once, in the
        // first global layout pass.
        imgAlt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first. If it ran on a later layout pass, the
                    // icons would be shifted up a second time.
                    imgAlt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imgAlt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Each icon moves up by its own height. For example, Y 400 with height 48 becomes
                // 352.
                imgAlt.setY(imgAlt.getY() - imgAlt.getHeight());
                imgSpeed.setY(imgSpeed.getY() - imgSpeed.getHeight());
                // The leveler needs the background's width as its travel size and its own starting
                // offsets within the parent.
                int size = imgLevelerBG.getWidth();
                float left = imgLeveler.getLeft();
                float top = imgLeveler.getTop();
                compass.setLeveler(imgLeveler, size, left, top);
            }
        });

        // Unregistered in onDestroyView. The immediate update shows the last known location
        // without waiting for the next broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver, new IntentFilter(NVApplication.LOCATION_UPDATED));
        update(AppManager.getInstance().currentLocation);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // With no barometer, the weather callback supplies the pressure text instead.
            // onDestroyView removes that listener in either case.
            if (s != null) {
                mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            } else {
                YahooWeatherHelper.getInstance().addWeatherListener(listener);
            }
            // Readings from this sensor feed both the field-strength text and the calibration
            // overlay check.
            Sensor s2 = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (s2 != null) {
                mSensorManager.registerListener(this, s2, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Units are read from AppManager again on resume, so the text is rebuilt before the
        // compass restarts.
        setImperialMetric();
        compass.start();
        // onPause stops these; registering one twice changes nothing.
        for (int type : new int[]{Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor s = mSensorManager == null ? null : mSensorManager.getDefaultSensor(type);
            if (s != null) {
                mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Clears a refresh lock left over from before the pause, so location updates are shown
        // again at once.
        setDataDeny = false;
        // Any exception from the view lookup is caught and printed, so onResume still completes.
        try {
            if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
                getView().findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with compass.start() in onResume.
        compass.stop();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    private void findViews(View view) {
        layGPSDots = view.findViewById(R.id.layGPSDots);
        imgLevelerBG = view.findViewById(R.id.imgLevelerBG);
        imgLeveler = view.findViewById(R.id.imgLeveler);
        arcView = view.findViewById(R.id.arcView);
        btnImperial = view.findViewById(R.id.btnImperial);
        btnMetric = view.findViewById(R.id.btnMetric);
        txtHeading = view.findViewById(R.id.txtHeading);
        imgAlt = view.findViewById(R.id.imgAlt);
        imgSpeed = view.findViewById(R.id.imgSpeed);
        imgCompass = view.findViewById(R.id.imgCompass);
        btnHeading = view.findViewById(R.id.btnHeading);
        txtLat = view.findViewById(R.id.txtLat);
        txtLng = view.findViewById(R.id.txtLng);
        txtCourse = view.findViewById(R.id.txtCourse);
        txtAccuracy = view.findViewById(R.id.txtAccuracy);
        txtMagneticField = view.findViewById(R.id.txtMagneticField);
        txtAlt = view.findViewById(R.id.txtAlt);
        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtBarPres = view.findViewById(R.id.txtBarPres);
        txtDensity = view.findViewById(R.id.txtDensity);
        laySunMoon = view.findViewById(R.id.laySunMoon);
        layCalibration = view.findViewById(R.id.layCalibration);
        dotPartHeading = view.findViewById(R.id.dotPartHeading);
        txtStartHeading = view.findViewById(R.id.txtStartHeading);
    }

    private void initListeners(View view) {
        view.findViewById(R.id.btnRemoveAds).setOnClickListener(v -> {
            // Returns without opening the ad-removal screen when no activity is visible. The
            // callback hides the button only if AppManager then reports that ads are removed.
            if (!NVApplication.isAnyActivityVisible()) return;
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.adRemovalContainerMain, RemoveAdsFragment.getInstance(() -> {
                        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved)
                            v.setVisibility(View.GONE);
                    })).addToBackStack("").commit();
        });
        view.findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(getContext(), SettingsActivity.class)));
        // The listener keeps a reference to this fragment so it can clear the fields and set
        // setDataDeny.
        view.findViewById(R.id.btnRefresh).setOnClickListener(new RefreshClickListener(this));
        view.findViewById(R.id.btnCloseCalibration).setOnClickListener(v -> closeCalibrationView());
        view.findViewById(R.id.btnHeading).setOnClickListener(v -> {
            // The toggled selected state decides whether heading tracking starts or stops.
            btnHeading.setSelected(!btnHeading.isSelected());
            if (btnHeading.isSelected()) {
                compass.startHeading();
            } else {
                compass.stopHeading();
            }
        });

        btnImperial.setOnClickListener(v -> {
            // Both unit buttons save the choice, redraw the texts in the new unit, and broadcast
            // SHOW_AD.
            AppManager.getInstance().isMetric = false;
            AppManager.getInstance().save();
            setImperialMetric();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        btnMetric.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = true;
            AppManager.getInstance().save();
            setImperialMetric();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnSunMoon).setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            laySunMoon.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
        });
    }

    private void setImperialMetric() {
        // Exactly one of the two unit buttons shows as selected, following isMetric.
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);
        update(AppManager.getInstance().currentLocation);
        // Asks the weather helper to update again so that pressure text coming from the weather
        // callback also uses the new unit.
        YahooWeatherHelper.getInstance().updateWeather(null);
    }

    /**
     * Rereads the location from AppManager instead of the intent, so any broadcast on this action
     * just triggers a redraw.
     */
    private BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(AppManager.getInstance().currentLocation);
        }
    };

    private void update(Location location) {
        // A null location or an active refresh lock leaves every field unchanged.
        if (location == null) return;
        if (setDataDeny) return;

        compass.setLocation(location);

        // cordType 0 selects degrees-minutes-seconds, 1 selects decimal degrees with a degree
        // sign, and any other value selects degrees with decimal minutes.
        if (AppManager.getInstance().cordType == 0)//DMS
        {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(location.getLatitude()));
            txtLng.setText(UnitConverter.convertLongitudeToDMS(location.getLongitude()));
        } else if (AppManager.getInstance().cordType == 1)//decimal degrees
        {
            txtLat.setText(String.format(Locale.US, "%f%s", location.getLatitude(), (char) 0x00B0));
            txtLng.setText(String.format(Locale.US, "%f%s", location.getLongitude(), (char) 0x00B0));
        } else {
            txtLat.setText(UnitConverter.convertCoordinateToDMM(location.getLatitude()));
            txtLng.setText(UnitConverter.convertCoordinateToDMM(location.getLongitude()));
        }
        txtCourse.setText(String.format(Locale.US, " %.1f%s", location.getBearing(), (char) 0x00B0));

        // The raw values are in meters and meters per second. They are converted only for display.
        double accuracy = location.getAccuracy();
        double altitude = location.getAltitude();
        double speed = location.getSpeed();

        setAccuracyLevel(UnitConverter.accuracyLevel(accuracy));

        if (AppManager.getInstance().isMetric) {
            txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", accuracy), "METER"));
            // An altitude of exactly 0 is treated as missing, and the previous altitude text
            // stays.
            if (altitude != 0)
                txtAlt.setText(getSpannableString(String.valueOf((int) altitude), "M"));
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)), "KM/H"));
        } else {
            txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", UnitConverter.meterToFeet(accuracy)), "FEET"));
            if (altitude != 0)
                txtAlt.setText(getSpannableString(String.valueOf((int) UnitConverter.meterToFeet(altitude)), "FT"));
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
        }

        // The thresholds use the raw altitude in meters whatever unit is chosen. For example, 4000
        // gives LOW, 6000 gives VERY LOW and 3299 gives IN NORM.
        String air = "IN NORM";
        if (altitude >= 5500) {
            air = "VERY LOW";
        } else if (altitude >= 3300) {
            air = "LOW";
        }

        txtDensity.setText(air);

    }

    /**
     * The bold span covers only the number. For example, "+/- 3.5" with METER gives "+/- 3.5
     * METER" with characters 0..7 bold. An empty unit adds no space. With the fragment detached,
     * the result is empty.
     */
    private SpannableString getFirstBoldSpannableString(String text, String unit) {
        if (getActivity() == null) return new SpannableString("");
        unit = unit.length() > 0 ? " " + unit : unit;
        SpannableString spannableString = new SpannableString(text + unit);
        CustomTypefaceSpan boldTypefaceSpan = new CustomTypefaceSpan("", Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));
        spannableString.setSpan(boldTypefaceSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * The number gets the regular font, and the unit with its leading space is shown at 51% size
     * in grey. For example, "120" with "M" gives "120 M": the span covers 0..3 for the number and
     * 3..5 for the unit.
     */
    private SpannableString getSpannableString(String text, String unit) {
        if (getActivity() == null) return new SpannableString("");
        unit = unit.length() > 0 ? " " + unit : unit;

        SpannableString spannableString = new SpannableString(text + unit);
        CustomTypefaceSpan regularTypefaceSpan = new CustomTypefaceSpan("", Typefaces.get(getActivity(), getString(R.string.font_arial)));
        spannableString.setSpan(regularTypefaceSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.51f), text.length(), text.length() + unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#6c7e8a")), text.length(), text.length() + unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Selects the first `level` dots. Level 3 with five dots selects children 0 to 2, level 0
     * selects none, and any level at or above the child count selects all.
     */
    public void setAccuracyLevel(int level) {
        for (int i = 0; i < layGPSDots.getChildCount(); i++) {
            layGPSDots.getChildAt(i).setSelected(level > i);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is in hPa, which equals mbar. Imperial mode converts it to inches of mercury.
        // The unit suffix is drawn at 76.4% size.
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) { // Millibars
            float[] values = event.values;
            String res;
            String measurement = " mbar";
            if (AppManager.getInstance().isMetric) {
                res = String.format(Locale.US, "%.3f", values[0]);
            } else {
                res = String.format(Locale.US, "%.3f", UnitConverter.millibarsToInchesOfMercury(values[0]));
                measurement = " in";
            }

            SpannableString spannableString = new SpannableString(res + measurement);
            spannableString.setSpan(new RelativeSizeSpan(0.764f), res.length(), res.length() + measurement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarPres.setText(spannableString);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Field strength is the vector magnitude in microtesla. For example, (30, 40, 0) gives
            // 50.
            double strength = Math.sqrt(x * x + y * y + z * z);
            txtMagneticField.setText(getFirstBoldSpannableString(String.format(Locale.US, "%.0f", strength), "\u03BCT"));
            // Low accuracy on each reading is passed to onAccuracyChanged as well, so the overlay
            // can reappear once the 30 s wait has passed even if the accuracy value itself never
            // changes.
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                onAccuracyChanged(event.sensor, event.accuracy);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    // High or medium accuracy hides the overlay. The close time is stamped only if
                    // the overlay was visible.
                    closeCalibrationView();
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    // After the user closes the overlay, it stays hidden for 30 s even though low
                    // readings keep arriving.
                    if (System.currentTimeMillis() - calibrationDialogCloseTime > CALIBRATION_CHECK_DELAY) {
                        layCalibration.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only when it actually hid the overlay. Only that case resets the 30 s wait.
     */
    public boolean closeCalibrationView() {
        if (layCalibration != null && layCalibration.getVisibility() == View.VISIBLE) {
            layCalibration.setVisibility(View.GONE);
            calibrationDialogCloseTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Used only when there is no pressure sensor. It ignores callbacks after the fragment is
     * detached, and updateFailed leaves the pressure text unchanged.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void weatherUpdated(WeatherInfo w) {
            if (getActivity() == null) return;
            if (w.atmospherePressure != null && w.atmospherePressure.length() > 0) {
                try {
                    String res;
                    String measurement = " mbar";
                    if (AppManager.getInstance().isMetric) {
                        // In metric mode the reported string is shown as it is. Imperial mode
                        // parses it as a number, and a parse failure shows N/A.
                        res = String.format(Locale.US, "%s", w.atmospherePressure);
                    } else {
                        res = String.format(Locale.US, "%.3f", UnitConverter.millibarsToInchesOfMercury(Double.valueOf(w.atmospherePressure)));
                        measurement = " in";
                    }

                    SpannableString spannableString = new SpannableString(res + measurement);
                    spannableString.setSpan(new RelativeSizeSpan(0.764f), res.length(), res.length() + measurement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtBarPres.setText(spannableString);
                } catch (Exception e) {
                    txtBarPres.setText("N/A");
                    e.printStackTrace();
                }
            } else {
                // A null or empty pressure value shows N/A.
                txtBarPres.setText("N/A");
            }
        }

        @Override
        public void updateFailed(WeatherInfo w, boolean ignore) {

        }
    };
}
