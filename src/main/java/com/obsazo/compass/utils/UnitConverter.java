package com.obsazo.compass.utils;

import java.util.Locale;

/**
 * Unit conversions and coordinate formats for the readouts.
 */
public class UnitConverter {
    private static final double KM_PER_MILE = 1.609344;
    private static final String[] HEADINGS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static String convertLatitudeToDMS(double latitude) {
        return toDMS(latitude) + (latitude < 0 ? "S" : "N");
    }

    public static String convertLongitudeToDMS(double longitude) {
        return toDMS(longitude) + (longitude < 0 ? "W" : "E");
    }

    /** Degrees, minutes and seconds to a tenth, without sign: 37.5 gives 37°30'00.0". */
    private static String toDMS(double coordinate) {
        long tenths = Math.round(Math.abs(coordinate) * 36000);
        return String.format(Locale.US, "%d°%02d'%04.1f\"", tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0);
    }

    /** Degrees and decimal minutes with the sign of the coordinate: -122.5 gives -122°30.000'. */
    public static String convertCoordinateToDMM(double coordinate) {
        long thousandths = Math.round(Math.abs(coordinate) * 60000);
        return String.format(Locale.US, "%s%d°%06.3f'", coordinate < 0 ? "-" : "", thousandths / 60000, thousandths % 60000 / 1000.0);
    }

    /** The number of GPS dots, 0 to 4, for an accuracy in metres. */
    public static int accuracyLevel(double accuracy) {
        if (accuracy <= 5) return 4;
        if (accuracy <= 10) return 3;
        if (accuracy <= 25) return 2;
        if (accuracy <= 50) return 1;
        return 0;
    }

    /** The compass point, of eight, nearest to a heading in degrees. */
    public static String headingSymbol(int degrees) {
        return HEADINGS[(int) Math.round(((degrees % 360 + 360) % 360) / 45.0) % 8];
    }

    public static double meterToFeet(double meters) {
        return meters * 3.28084;
    }

    public static double mpsToKmh(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    public static double mpsToMph(double metersPerSecond) {
        return metersPerSecond * 2.236936;
    }

    public static double mphToKmh(double mph) {
        return mph * KM_PER_MILE;
    }

    public static double milesToKm(double miles) {
        return miles * KM_PER_MILE;
    }

    public static double millibarsToInchesOfMercury(double millibars) {
        return millibars * 0.0295299830714;
    }

    public static int fahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
