package com.obsazo.compass.utils;

import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunPosition;
import org.shredzone.commons.suncalc.SunTimes;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Sun and moon for a moment and a place, worked out by commons-suncalc: positions at the moment,
 * and rise, transit and set from the start of its UTC day. Angles are in radians, times in Julian
 * days.
 */
public class SunMoonCalculator {
    private static final double JULIAN_DAY_OF_EPOCH = 2440587.5;
    private static final long DAY_MILLIS = 86400000L;

    private final ZonedDateTime time;
    private final double latitude;
    private final double longitude;
    public Ephemeris sun;
    public Ephemeris moon;

    /** The time is UTC; longitude and latitude are in radians, east and north positive. */
    public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double longitude, double latitude) {
        time = ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC);
        this.longitude = Math.toDegrees(longitude);
        this.latitude = Math.toDegrees(latitude);
    }

    public void calcSunAndMoon() {
        ZonedDateTime day = time.truncatedTo(ChronoUnit.DAYS);
        SunPosition sunPosition = SunPosition.compute().on(time).at(latitude, longitude).execute();
        SunTimes sunTimes = SunTimes.compute().on(day).at(latitude, longitude).execute();
        sun = new Ephemeris(sunPosition.getAzimuth(), sunTimes.getRise(), sunTimes.getNoon(), sunTimes.getSet());
        MoonPosition moonPosition = MoonPosition.compute().on(time).at(latitude, longitude).execute();
        MoonTimes moonTimes = MoonTimes.compute().on(day).at(latitude, longitude).execute();
        moon = new Ephemeris(moonPosition.getAzimuth(), moonTimes.getRise(), moonTransit(day), moonTimes.getSet());
    }

    /** The moon's highest point in the day, to the minute: searched every 10 minutes, then every minute. */
    private ZonedDateTime moonTransit(ZonedDateTime day) {
        return highestMoon(highestMoon(day, 24 * 6, 10).minusMinutes(10), 20, 1);
    }

    private ZonedDateTime highestMoon(ZonedDateTime from, int steps, int stepMinutes) {
        ZonedDateTime best = from;
        double bestAltitude = -90;
        for (int i = 0; i <= steps; i++) {
            ZonedDateTime t = from.plusMinutes((long) i * stepMinutes);
            double altitude = MoonPosition.compute().on(t).at(latitude, longitude).execute().getAltitude();
            if (altitude > bestAltitude) {
                best = t;
                bestAltitude = altitude;
            }
        }
        return best;
    }

    private static double toJulianDay(ZonedDateTime time) {
        return time.toInstant().toEpochMilli() / (double) DAY_MILLIS + JULIAN_DAY_OF_EPOCH;
    }

    /** A Julian day as UTC year, month, day, hour, minute and second. */
    public static int[] getDate(double julianDay) {
        long millis = Math.round((julianDay - JULIAN_DAY_OF_EPOCH) * DAY_MILLIS / 1000) * 1000;
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        return new int[]{t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
    }

    public static class Ephemeris {
        /** From north through east, in radians. */
        public final double azimuth;
        public final double rise;
        public final double transit;
        public final double set;

        Ephemeris(double azimuthDegrees, ZonedDateTime rise, ZonedDateTime transit, ZonedDateTime set) {
            azimuth = Math.toRadians(azimuthDegrees);
            this.rise = toJulianDay(rise);
            this.transit = toJulianDay(transit);
            this.set = toJulianDay(set);
        }
    }
}
