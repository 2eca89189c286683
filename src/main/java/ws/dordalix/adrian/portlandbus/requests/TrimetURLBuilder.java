package ws.dordalix.adrian.portlandbus.requests;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;

/**
 * URLs of the TriMet web services, on the base from the server_trimet_base setting. Boxes are
 * given as MINLNG,MINLAT,MAXLNG,MAXLAT.
 */
public class TrimetURLBuilder {

  /** Miles in one degree of latitude (111,195 m / 1,609.344 m) */
  private static final double MILES_PER_DEGREE = 69.09;

  private static String base() {
    return PortlandBusApplication.setting(R.string.server_trimet_base);
  }

  /**
   * Arrivals at the given stops, e.g. {"7123","8989"} gives .../V1/arrivals?locIDs=7123,8989&json=true
   */
  public static String getStopUrl(String[] stopIds) {
    return base() + "/V1/arrivals?locIDs=" + TextUtils.join(",", stopIds) + "&json=true";
  }

  /**
   * Stops within the given radius of a point, with the routes serving each. The radius is sent in
   * whole meters.
   */
  public static String getStopsNearbyUrl(LatLng latLng, double meters) {
    return base() + "/V1/stops?ll=" + latLng.latitude + "," + latLng.longitude
        + "&meters=" + Math.round(meters) + "&showRoutes=true&json=true";
  }

  /**
   * Stops inside the box, with the routes serving each.
   */
  public static String getStopsNearbyUrl(LatLngBounds bounds) {
    return base() + "/V1/stops?bbox=" + bbox(bounds.southwest.latitude, bounds.southwest.longitude,
        bounds.northeast.latitude, bounds.northeast.longitude) + "&showRoutes=true&json=true";
  }

  /**
   * The route's configuration: its directions and their stops.
   */
  public static String getLineStopsUrl(String routeId) {
    return base() + "/V1/routeConfig?route=" + routeId + "&dir=true&stops=true&json=true";
  }

  /**
   * Vehicles in a square box reaching the given miles from the point to the north, south, east
   * and west. A degree of longitude shrinks with the cosine of the latitude, so the box is wider
   * in degrees than it is tall.
   */
  public static String getBusesNearby(LatLng latLng, double miles) {
    double dLat = miles / MILES_PER_DEGREE;
    double dLng = dLat / Math.cos(Math.toRadians(latLng.latitude));
    return base() + "/v2/vehicles?bbox=" + bbox(latLng.latitude - dLat, latLng.longitude - dLng,
        latLng.latitude + dLat, latLng.longitude + dLng);
  }

  private static String bbox(double minLat, double minLng, double maxLat, double maxLng) {
    return minLng + "," + minLat + "," + maxLng + "," + maxLat;
  }
}
