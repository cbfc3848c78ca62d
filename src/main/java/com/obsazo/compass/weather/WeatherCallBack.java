package com.obsazo.compass.weather;

/**
 * Listener of YahooWeatherHelper, called on the main thread.
 */
public interface WeatherCallBack {
    void weatherUpdated(WeatherInfo info);

    /**
     * @param info       the last weather that arrived, or null
     * @param noInternet true when the service could not be reached
     */
    void updateFailed(WeatherInfo info, boolean noInternet);
}
