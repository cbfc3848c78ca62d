/*
 * Keeps a lazily created singleton holding the listener list and the last successful answer.
 * updateWeather builds the request on the caller's thread and fetches and parses on a new thread.
 * It posts the outcome to the main looper, where lastInfo is updated and the listeners are called,
 * so both stay on the main thread. A failure is reported together with the previous answer, if
 * any, and whether it was a network error.
 */
package com.obsazo.compass.weather;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Fetches the weather for a location from the weather service, off the main thread, and hands it
 * to the listeners on the main thread. The service's address is the system property
 * "weather.service.url".
 */
public class YahooWeatherHelper {
    private static final String TAG = "YahooWeatherHelper";
    private static final String SERVICE_URL = "https://weather-ydn-yql.media.yahoo.com/forecastrss";
    private static YahooWeatherHelper instance;

    /**
     * Held until removed. Notifying iterates over a copy, so a listener may remove itself inside
     * its callback.
     */
    private final List<WeatherCallBack> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WeatherInfo lastInfo;

    public static YahooWeatherHelper getInstance() {
        if (instance == null) {
            instance = new YahooWeatherHelper();
        }
        return instance;
    }

    public void addWeatherListener(WeatherCallBack listener) {
        listeners.add(listener);
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    /**
     * Fetches the weather for the location; with null, hands the last weather to the listeners
     * again.
     */
    public void updateWeather(Location location) {
        if (location == null) {
            if (lastInfo != null) {
                notifyUpdated(lastInfo);
            }
            return;
        }
        // Locale.US keeps '.' as the decimal mark whatever the device language. %f writes six
        // decimals, as in lat=51.500000.
        String url = String.format(Locale.US, "%s?lat=%f&lon=%f&format=json&u=f",
                System.getProperty("weather.service.url", SERVICE_URL), location.getLatitude(), location.getLongitude());
        // Each call starts its own thread. Overlapping calls can finish in any order, and the last
        // one to post sets lastInfo.
        new Thread(() -> {
            try {
                WeatherInfo info = new WeatherInfo(new JSONObject(fetch(url)));
                // lastInfo is written only here on the main thread, where updateWeather(null) also
                // reads it.
                mainHandler.post(() -> {
                    lastInfo = info;
                    notifyUpdated(info);
                });
            } catch (Exception e) {
                Log.w(TAG, "weather fetch failed", e);
                // IOException, including connect and read timeouts, is reported as no internet. A
                // non-OK status (IllegalStateException) or a bad answer (JSONException) is
                // reported with noInternet false.
                boolean noInternet = e instanceof IOException;
                mainHandler.post(() -> {
                    for (WeatherCallBack listener : new ArrayList<>(listeners)) {
                        listener.updateFailed(lastInfo, noInternet);
                    }
                });
            }
        }).start();
    }

    private void notifyUpdated(WeatherInfo info) {
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            listener.weatherUpdated(info);
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 s. Passing either throws an IOException, which counts as no internet.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("weather service answered " + connection.getResponseCode());
        }
        // \A matches only at the start of the input, so next() returns the whole body as one
        // token. An empty body makes next() throw NoSuchElementException, which is reported as a
        // non-network failure.
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }
}
