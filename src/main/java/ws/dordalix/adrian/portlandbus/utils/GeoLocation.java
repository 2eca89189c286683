package ws.dordalix.adrian.portlandbus.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Distances between two points on the earth's surface (haversine formula on a sphere).
 */
public class GeoLocation {

  private static final double EARTH_RADIUS_METERS = 6371000.0;
  private static final double METERS_PER_MILE = 1609.344;

  /**
   * Great-circle distance in meters, e.g. about 111195 for one degree of latitude.
   */
  public static float distFrom(LatLng from, LatLng to) {
    double dLat = Math.toRadians(to.latitude - from.latitude);
    double dLng = Math.toRadians(to.longitude - from.longitude);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
        * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return (float) (EARTH_RADIUS_METERS * c);
  }

  /**
   * The distance in miles with one decimal, e.g. "0.3" for 500 meters; callers append "mi".
   */
  public static String distStringFrom(LatLng from, LatLng to) {
    return String.format(Locale.US, "%.1f", distFrom(from, to) / METERS_PER_MILE);
  }
}
