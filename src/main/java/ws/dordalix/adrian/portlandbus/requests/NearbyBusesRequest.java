/*
 * Builds a nearby-buses request from a location and a distance, logs the URL it targets, and
 * passes the raw response body on unchanged through BaseRequest.
 */
package ws.dordalix.adrian.portlandbus.requests;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

/**
 * The cache key holds the URL, so an entry under five seconds old answers only the same location
 * and distance.
 */
public class NearbyBusesRequest extends BaseRequest<String> {

  private NearbyBusesRequest(Listener<String> listener) {
    super(listener);
  }

  @Override String cacheKey() {
    // This reads request, so cacheKey works only after build has set it; locations whose URLs
    // differ in any character get separate entries.
    return "NearbyBusesRequest" + request.urlString();
  }

  @Override long cacheExpiration() {
    return 5 * 1000;
  }

  @Override String buildResultObject(String response) throws Exception {
    return response;
  }

  public static class Builder {

    Listener<String> listener;

    double distance;
    Location location;

    public Builder() {
    }

    public Builder setListener(Listener<String> listener) {
      this.listener = listener;
      return this;
    }

    public Builder setDistance(double distance) {
      this.distance = distance;
      return this;
    }

    public Builder setLocation(Location location) {
      this.location = location;
      return this;
    }

    /**
     * location must be set before build, because its latitude and longitude are read with no null
     * check; a distance that was never set stays 0.0.
     */
    public NearbyBusesRequest build() {
      Log.d("TAG",
          "Requesting " + TrimetURLBuilder.getBusesNearby(new LatLng(location.getLatitude(), location.getLongitude()),
              distance));
      NearbyBusesRequest busesRequest = new NearbyBusesRequest(listener);
      busesRequest.request = new com.squareup.okhttp.Request.Builder()
          .url(TrimetURLBuilder.getBusesNearby(new LatLng(location.getLatitude(), location.getLongitude()), distance))
          .build();
      return busesRequest;
    }
  }
}
