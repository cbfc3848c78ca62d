/*
 * Checks the weather page against the local weather service: the report for each place in metric
 * and imperial units, refresh, the no-connection panel, and the sun and moon times. setUp starts
 * the service and sets its URL. Each test then starts MainActivity and gives a location. The page
 * fills only once the reply arrives, so the tests wait with waitFor rather than a fixed idle.
 */
package com.obsazo.compass;

import static com.obsazo.compass.Device.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private MainActivity main;
    private View weather;

    @Before
    public void setUp() throws Exception {
        startWeatherService();
    }

    private void start() {
        main = startMain();
        weather = page(main, WeatherFragment.class);
    }

    @Test
    public void eachPlaceInCelsiusOrFahrenheitAndRefreshFetchesAgain() throws Exception {
        start();
        giveFix(51.5074, -0.1278, 0, 5, 0);
        waitFor(() -> text(weather, R.id.txtCity).equals("London"));
        // For London the page shows 8°C with a high of 9° and a low of 5°, and wind at 15.9 km/h
        // from 250°.
        assertEquals("8°C H 9° L 5°", text(weather, R.id.txtTemp) + text(weather, R.id.txtTempType) + " "
                + text(weather, R.id.txtHigh) + " " + text(weather, R.id.txtLow));
        assertEquals("Wind: 15.9 km/h", text(weather, R.id.txtSpeed));
        assertEquals("Dir.: W 250°", text(weather, R.id.txtDir));
        assertEquals("Visibility: 998  (9.98 km)", text(weather, R.id.txtVisibility));
        assertEquals("State of the barometric pressure: rising", text(weather, R.id.txtRising));
        idle(1100);
        giveFix(-33.8688, 151.2093, 0, 5, 0);
        View compass = page(main, CompassFragment.class);
        // Refresh clears the latitude until a new location comes in, and the report changes to the
        // new place, Sydney.
        compass.findViewById(R.id.btnRefresh).performClick();
        assertEquals("", text(compass, R.id.txtLat));
        waitFor(() -> text(weather, R.id.txtCity).equals("Sydney"));
        // Imperial switches the shown report to Fahrenheit and the pressure to inches.
        compass.findViewById(R.id.btnImperial).performClick();
        assertEquals("64°F H 70° L 58°", text(weather, R.id.txtTemp) + text(weather, R.id.txtTempType) + " "
                + text(weather, R.id.txtHigh) + " " + text(weather, R.id.txtLow));
        assertEquals("Pressure: 29.651 in", text(weather, R.id.txtPressure));
        assertEquals("State of the barometric pressure: falling", text(weather, R.id.txtRising));
        idle(1300);
        giveFix(-33.8688, 151.2093, 0, 5, 0);
        // Giving the location again after the refresh fills the latitude back in.
        assertEquals("33°52'07.7\"S", text(compass, R.id.txtLat));
    }

    @Test
    public void noInternetPanelThenTryAgain() throws Exception {
        String service = System.getProperty("weather.service.url");
        // Port 1 on loopback, where no listener is expected, makes the fetch fail so the
        // no-internet panel shows.
        System.setProperty("weather.service.url", "http://127.0.0.1:1/forecastrss");
        start();
        giveFix(40.7128, -74.0060, 0, 5, 0);
        View panel = weather.findViewById(R.id.layNoInet);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The service URL is put back before Try again, so the retry reaches the service and the
        // panel hides.
        System.setProperty("weather.service.url", service);
        weather.findViewById(R.id.btnTryAgain).performClick();
        waitFor(() -> text(weather, R.id.txtCity).equals("New York"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void sunAndMoonTimesIn24Or12Hours() throws Exception {
        start();
        giveFix(51.5074, -0.1278, 0, 5, 0);
        waitFor(() -> text(weather, R.id.txtSunRise).length() > 0);
        String[] sunrise = text(weather, R.id.txtSunRise).split("\n");
        // Each time has two lines, local then GMT; at London, sunrise must fall between 03 and 08
        // GMT.
        assertTrue(sunrise[0].matches("LOC \\d\\d:\\d\\d") && sunrise[1].matches("GMT 0[3-8]:\\d\\d"));
        assertTrue(text(weather, R.id.txtSunTop).matches("(?s).*GMT 1[12]:\\d\\d"));
        assertTrue(text(weather, R.id.txtSunSet).matches("(?s).*GMT (1[5-9]|2[01]):\\d\\d"));
        assertTrue(text(weather, R.id.txtMoonTop).matches("LOC \\d\\d:\\d\\d\nGMT \\d\\d:\\d\\d"));
        page(main, CompassFragment.class).findViewById(R.id.btnImperial).performClick();
        waitFor(() -> text(weather, R.id.txtCity).equals("London"));
        // Imperial also switches the times to 12 hours with AM or PM; the test waits for the city
        // to show again before reading them.
        assertTrue(text(weather, R.id.txtSunSet).matches("LOC \\d\\d:\\d\\d [AP]M\nGMT 0[3-9]:\\d\\d PM"));
    }
}
