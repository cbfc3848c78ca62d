/*
 * Shows a weather page for the current location. It registers a listener with the weather helper
 * singleton, requests an update, and fills text views in weatherUpdated, converting the helper's
 * Fahrenheit, mph, millibar and mile figures when isMetric is set. Separately, updateInfoLayout
 * computes sun and moon rise, transit and set from the UTC clock and AppManager.currentLocation
 * through SunMoonCalculator, and prints each time in the local zone and in GMT. A one-second
 * handler loop, started in onResume and stopped in onPause, refreshes the date line, and
 * onDestroyView unregisters the listener.
 */
package com.obsazo.compass;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.obsazo.compass.utils.AppManager;
import com.obsazo.compass.utils.CustomTypefaceSpan;
import com.obsazo.compass.utils.SunMoonCalculator;
import com.obsazo.compass.utils.Typefaces;
import com.obsazo.compass.utils.UnitConverter;
import com.obsazo.compass.weather.WeatherCallBack;
import com.obsazo.compass.weather.WeatherInfo;
import com.obsazo.compass.weather.YahooWeatherHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherFragment extends Fragment {

    private TextView txtCity;
    private TextView txtDate;
    private TextView txtUpdatedDate;
    private TextView txtRising;
    private TextView txtTemp;
    private TextView txtTempType;
    private TextView txtHigh;
    private TextView txtLow;
    private View scrollView;
    private ProgressBar progress;
    private TextView txtCondition;
    private TextView txtSpeed;
    private TextView txtDir;
    private View layNoInet;
    /**
     * Read by the per-second timer. onCreateView replaces its symbols before the first tick, so
     * the am/pm marker is already lowercase when the loop first runs.
     */
    private final SimpleDateFormat localFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mm a", Locale.US);
    /**
     * updateInfoLayout uses the 24-hour pattern when isMetric is true. An event at 13:05 therefore
     * prints as 13:05 in metric and as 01:05 plus the am/pm marker otherwise.
     */
    private final DateTimeFormatter TIME_FORMATTER_12 = DateTimeFormat.forPattern("hh:mm a");
    private final DateTimeFormatter TIME_FORMATTER_24 = DateTimeFormat.forPattern("HH:mm");
    /**
     * A new Handler is made in each startTimer, so stopTimer depends on onResume having run before
     * onPause.
     */
    private Handler handler;
    private TextView txtHumidity;
    private TextView txtPressure;
    private TextView txtVisibility;

    /**
     * Reposts itself 1000 ms after each run on the same handler until stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private void updateTimes() {
        txtDate.setText(localFormat.format(new Date()));
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The format was built with Locale.US, but these symbols come from the default locale. Day
        // and month names therefore follow the device language, and only am/pm is forced to
        // lowercase.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        localFormat.setDateFormatSymbols(symbols);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layNoInet = view.findViewById(R.id.layNoInet);
        scrollView = view.findViewById(R.id.scrollView);
        progress = view.findViewById(R.id.progress);
        txtCity = view.findViewById(R.id.txtCity);
        txtDate = view.findViewById(R.id.txtDate);
        txtUpdatedDate = view.findViewById(R.id.txtUpdatedDate);
        txtTemp = view.findViewById(R.id.txtTemp);
        txtTempType = view.findViewById(R.id.txtTempType);
        txtHigh = view.findViewById(R.id.txtHigh);
        txtLow = view.findViewById(R.id.txtLow);
        txtCondition = view.findViewById(R.id.txtCondition);
        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtDir = view.findViewById(R.id.txtDir);
        txtHumidity = view.findViewById(R.id.txtHumidity);
        txtPressure = view.findViewById(R.id.txtPressure);
        txtRising = view.findViewById(R.id.txtRising);
        txtVisibility = view.findViewById(R.id.txtVisibility);

        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        view.findViewById(R.id.btnClose).setOnClickListener(v -> layNoInet.setVisibility(View.GONE));
        view.findViewById(R.id.btnOK).setOnClickListener(v -> layNoInet.setVisibility(View.GONE));
        // Unlike the first request in this method, the retry passes AppManager's stored location.
        view.findViewById(R.id.btnTryAgain).setOnClickListener(v -> {
            layNoInet.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            YahooWeatherHelper.getInstance().updateWeather(AppManager.getInstance().currentLocation);
        });
        // The listener is registered before the update is requested, so no response can arrive
        // with nobody listening. onDestroyView removes it.
        YahooWeatherHelper.getInstance().addWeatherListener(listener);
        YahooWeatherHelper.getInstance().updateWeather(null);

        // Fills in the sun and moon times right away if a location is already known;
        // weatherUpdated repeats this on every update.
        updateInfoLayout(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    /**
     * The error layout appears only when there is no info and the cause is a lack of internet.
     * Other failures leave the current screen as it is.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void updateFailed(WeatherInfo info, boolean noInternet) {
            if (info == null && noInternet) {
                progress.setVisibility(View.GONE);
                layNoInet.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }
        }

        @Override
        public void weatherUpdated(WeatherInfo info) {
            // Updates can arrive after the fragment is detached, and getString inside
            // getSpannableString needs an attached fragment.
            if (getActivity() == null) {
                return;
            }
            updateInfoLayout(getView());
            progress.setVisibility(View.GONE);
            layNoInet.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            txtCity.setText(info.locationCity);
            // Uses h:mma with no space, unlike localFormat, so the updated time reads like 9:05pm.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mma", Locale.US);
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            simpleDateFormat.setDateFormatSymbols(symbols);
            txtUpdatedDate.setText(String.format(Locale.US, "Updated: %s Local Time", simpleDateFormat.format(info.updatedDate)));
            txtCondition.setText(info.conditionText);
            // The direction is parsed as an integer for the heading symbol. A non-numeric value
            // only leaves the Dir. line unchanged.
            try {
                txtDir.setText(getSpannableString("Dir.: ", String.format(Locale.US, "%s %s°", UnitConverter.headingSymbol(Integer.parseInt(info.windDirection)), info.windDirection)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            txtHumidity.setText(getSpannableString("Humidity: ", info.atmosphereHumidity + "%"));
            txtRising.setText(String.format(Locale.US, "State of the barometric pressure: %s", info.getRisingValue()));
            if (AppManager.getInstance().isMetric) {
                txtTempType.setText("C");
                // One try block covers all metric fields. The first parse failure leaves that
                // field and every later field in the block unchanged; for example, a bad
                // forecastLow keeps the old low, high, wind, pressure and visibility.
                try {
                    txtTemp.setText(String.format(Locale.US, "%d°", UnitConverter.fahrenheitToCelsius(Integer.parseInt(info.conditionTemp))));
                    txtLow.setText(String.format(Locale.US, "L %d°", UnitConverter.fahrenheitToCelsius(Integer.parseInt(info.forecastLow))));
                    txtHigh.setText(String.format(Locale.US, "H %d°", UnitConverter.fahrenheitToCelsius(Integer.parseInt(info.forecastHigh))));

                    // mph is converted to km/h and shown with one decimal.
                    txtSpeed.setText(getSpannableString("Wind: ", String.format(Locale.US, "%.1f km/h", UnitConverter.mphToKmh(Double.parseDouble(info.windSpeed)))));

                    // Pressure is shown as received with mb. The imperial branch converts this
                    // same figure to inches.
                    txtPressure.setText(getSpannableString("Pressure: ", String.format(Locale.US, "%s mb", info.atmospherePressure)));

                    // The first figure is the visibility value times 100, converted to km with no
                    // decimals. The second is the value itself, converted to km with two decimals.
                    txtVisibility.setText(getSpannableString("Visibility: ",
                            String.format(Locale.US, "%.0f  (%.2f km)", UnitConverter.milesToKm(Float.parseFloat(info.atmosphereVisibility) * 100),
                                    UnitConverter.milesToKm(Float.parseFloat(info.atmosphereVisibility)))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                txtTempType.setText("F");
                // Temperatures and wind are printed as the received strings without parsing, so
                // only pressure and visibility can throw in this branch.
                txtTemp.setText(String.format(Locale.US, "%s°", info.conditionTemp));
                txtLow.setText(String.format(Locale.US, "L %s°", info.forecastLow));
                txtHigh.setText(String.format(Locale.US, "H %s°", info.forecastHigh));

                txtSpeed.setText(getSpannableString("Wind: ", String.format(Locale.US, "%s mph", info.windSpeed)));

                try {
                    txtPressure.setText(getSpannableString("Pressure: ",
                            String.format(Locale.US, "%.3f in", UnitConverter.millibarsToInchesOfMercury(Double.valueOf(info.atmospherePressure)))));

                    txtVisibility.setText(getSpannableString("Visibility: ",
                            String.format(Locale.US, "%.0f  (%s mil)", Float.parseFloat(info.atmosphereVisibility) * 100, info.atmosphereVisibility)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only the title range [0, title.length()) gets the colour and typeface, so the value keeps
     * the view's default style. For "Wind: " plus "5 mph", the first 6 characters are styled.
     */
    private SpannableString getSpannableString(String title, String value) {
        SpannableString spannableString = new SpannableString(title + value);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8297a3")), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(),
                getString(R.string.font_arial))), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Returns early without a location or a view. weatherUpdated passes getView(), which can be
     * null.
     */
    private void updateInfoLayout(View view) {
        if (AppManager.getInstance().currentLocation == null || view == null) {
            return;
        }

        // Every time input is taken in UTC. Coordinates go in as radians, degrees × π/180, so 90°
        // becomes about 1.5708.
        DateTime dateTime = DateTime.now(DateTimeZone.UTC);
        int year = dateTime.getYear();
        int month = dateTime.getMonthOfYear();
        int day = dateTime.getDayOfMonth();
        int hours = dateTime.getHourOfDay();
        int minute = dateTime.getMinuteOfHour();
        int seconds = dateTime.getSecondOfMinute();
        double longitude = AppManager.getInstance().currentLocation.getLongitude();
        double latitude = AppManager.getInstance().currentLocation.getLatitude();
        double lambda = longitude * (Math.PI / 180);
        double phi = latitude * (Math.PI / 180);
        try {
            SunMoonCalculator smc = new SunMoonCalculator(year, month, day, hours, minute, seconds, lambda, phi);
            smc.calcSunAndMoon();
            // getDateTimeGmt reads each array as year, month, day, hour, minute, second, in that
            // order.
            int[] sunRiseDate = SunMoonCalculator.getDate(smc.sun.rise);
            int[] sunTopDate = SunMoonCalculator.getDate(smc.sun.transit);
            int[] sunSetDate = SunMoonCalculator.getDate(smc.sun.set);
            int[] moonRiseDate = SunMoonCalculator.getDate(smc.moon.rise);
            int[] moonTopDate = SunMoonCalculator.getDate(smc.moon.transit);
            int[] moonSetDate = SunMoonCalculator.getDate(smc.moon.set);

            TextView txtSunRise = view.findViewById(R.id.txtSunRise);
            TextView txtSunTop = view.findViewById(R.id.txtSunTop);
            TextView txtSunSet = view.findViewById(R.id.txtSunSet);
            TextView txtMoonRise = view.findViewById(R.id.txtMoonRise);
            TextView txtMoonTop = view.findViewById(R.id.txtMoonTop);
            TextView txtMoonSet = view.findViewById(R.id.txtMoonSet);

            DateTimeFormatter formatter = AppManager.getInstance().isMetric ? TIME_FORMATTER_24 : TIME_FORMATTER_12;
            // Each event is built as a UTC DateTime and then re-expressed in the default zone at
            // the same instant, so both lines show one moment. For example, 06:00 GMT prints as
            // LOC 08:00 in a UTC+2 zone.
            final DateTime sunRiseGm = getDateTimeGmt(sunRiseDate);
            final DateTime sunRiseLo = getDateTimeLocal(sunRiseGm);
            txtSunRise.setText(String.format("LOC %s\nGMT %s", sunRiseLo.toString(formatter), sunRiseGm.toString(formatter)));
            final DateTime sunSetGm = getDateTimeGmt(sunSetDate);
            final DateTime sunSetLo = getDateTimeLocal(sunSetGm);
            txtSunSet.setText(String.format("LOC %s\nGMT %s", sunSetLo.toString(formatter), sunSetGm.toString(formatter)));
            final DateTime sunTopGm = getDateTimeGmt(sunTopDate);
            final DateTime sunTopLo = getDateTimeLocal(sunTopGm);
            txtSunTop.setText(String.format("LOC %s\nGMT %s", sunTopLo.toString(formatter), sunTopGm.toString(formatter)));

            final DateTime moonRiseGm = getDateTimeGmt(moonRiseDate);
            final DateTime moonRiseLo = getDateTimeLocal(moonRiseGm);
            txtMoonRise.setText(String.format("LOC %s\nGMT %s", moonRiseLo.toString(formatter), moonRiseGm.toString(formatter)));
            final DateTime moonSetGm = getDateTimeGmt(moonSetDate);
            final DateTime moonSetLo = getDateTimeLocal(moonSetGm);
            txtMoonSet.setText(String.format("LOC %s\nGMT %s", moonSetLo.toString(formatter), moonSetGm.toString(formatter)));
            final DateTime moonTopGm = getDateTimeGmt(moonTopDate);
            final DateTime moonTopLo = getDateTimeLocal(moonTopGm);
            txtMoonTop.setText(String.format("LOC %s\nGMT %s", moonTopLo.toString(formatter), moonTopGm.toString(formatter)));
        } catch (Exception e) {
            // Any failure, for example an out-of-range field in a date array making the DateTime
            // constructor throw, is only logged. The previous times stay on screen.
            Crashlytics.logException(e);
        }
    }

    private DateTime getDateTimeGmt(int[] date) {
        // Milliseconds are fixed at 0 and the zone at UTC.
        return new DateTime(date[0], date[1], date[2], date[3], date[4], date[5], 0, DateTimeZone.UTC);
    }

    private DateTime getDateTimeLocal(DateTime dateTimeGmt) {
        // The one-argument constructor uses the default time zone, so only the zone in which the
        // time is displayed changes, not the instant.
        return new DateTime(dateTimeGmt.getMillis());
    }
}
