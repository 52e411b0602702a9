/*
 * Turns a Location into EXIF GPS tags written into a photo file. Latitude and longitude become
 * degree-minute-second rationals with N/S and E/W references; altitude, when present, becomes
 * hundredths of a metre with a below-sea-level flag.
 */
package com.allelix.shotlight.activities.utils;

import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class GeoUtils {

    /**
     * Writes the fix's GPS EXIF tags into the JPEG in place. A file that can't be read or written
     * is only logged. 0.0, 0.0 is ShotLightActivity's mark for "no fix" and writes no tags.
     */
    public static void addGeoTagsToPhoto(File photo, Location location) {
        if (location.getLatitude() == 0 && location.getLongitude() == 0) return;
        try {
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                // EXIF keeps the sign in the reference, not the value: -12.345 m is stored as
                // 1235/100 with reference 1.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 100) + "/100");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude < 0 ? "1" : "0");
            }
            // The attributes exist only in memory until this call rewrites the file.
            exif.saveAttributes();
        } catch (IOException e) {
            Log.e("GeoUtils", "Can't geotag " + photo, e);
        }
    }

    /**
     * Degrees as EXIF's "d/1,m/1,s/1000".
     */
    private static String toRational(double coordinate) {
        coordinate = Math.abs(coordinate);
        // Example: 50.4501 gives 50 degrees, then 0.4501*60 = 27.006 gives 27 minutes, then
        // 0.006*60*1000 = 360, so the result is "50/1,27/1,360/1000".
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        int seconds = (int) Math.round((coordinate - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
