/*
 * Built only inside the weather package from the parsed JSON answer. The constructor reads every
 * key with getJSONObject and getString, so a missing key throws JSONException and no partial
 * object is made. Every value is kept as the string getString returns, numbers included, so
 * callers parse them.
 */
package com.obsazo.compass.weather;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The weather service's answer for one place. Temperatures are in Fahrenheit, speeds in mph,
 * pressure in millibars and visibility in miles.
 */
public class WeatherInfo {
    public String locationCity;
    public Date updatedDate;
    public String conditionText;
    public String conditionTemp;
    public String forecastHigh;
    public String forecastLow;
    public String windDirection;
    public String windSpeed;
    public String atmosphereHumidity;
    public String atmospherePressure;
    public String atmosphereVisibility;
    /** The service's pressure trend: 0 steady, 1 rising, 2 falling. */
    public String atmosphereRising;

    WeatherInfo(JSONObject answer) throws JSONException {
        JSONObject observation = answer.getJSONObject("current_observation");
        JSONObject wind = observation.getJSONObject("wind");
        JSONObject atmosphere = observation.getJSONObject("atmosphere");
        JSONObject condition = observation.getJSONObject("condition");
        // Only the first forecast entry is read, as today's high and low; an empty forecasts array
        // throws JSONException.
        JSONObject today = answer.getJSONArray("forecasts").getJSONObject(0);
        locationCity = answer.getJSONObject("location").getString("city");
        // pubDate is in seconds since the epoch, while Date needs milliseconds.
        updatedDate = new Date(observation.getLong("pubDate") * 1000);
        conditionText = condition.getString("text");
        conditionTemp = condition.getString("temperature");
        forecastHigh = today.getString("high");
        forecastLow = today.getString("low");
        windDirection = wind.getString("direction");
        windSpeed = wind.getString("speed");
        atmosphereHumidity = atmosphere.getString("humidity");
        atmospherePressure = atmosphere.getString("pressure");
        atmosphereVisibility = atmosphere.getString("visibility");
        atmosphereRising = atmosphere.getString("rising");
    }

    public String getRisingValue() {
        // getString never yields null, so the switch always has a value; anything other than the
        // three codes gives unknown.
        switch (atmosphereRising) {
            case "0":
                return "steady";
            case "1":
                return "rising";
            case "2":
                return "falling";
            default:
                return "unknown";
        }
    }
}
