/*
 * Builds a nearby-stops request from either a point with a distance or a map bounding box, and
 * passes the raw response body through BaseRequest unchanged.
 */
package ws.dordalix.adrian.portlandbus.requests;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.okhttp.Request;

/**
 * The cache key holds the URL, so an entry under five seconds old answers only the same location
 * or bounding box.
 */
public class NearbyStopsRequest extends BaseRequest<String> {

  private NearbyStopsRequest(Listener<String> listener) {
    super(listener);
  }

  @Override String cacheKey() {
    // This reads request, so cacheKey can be called only after build has set it.
    return "NearbyStopsRequest" + request.urlString();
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
    /**
     * Used only when location is null.
     */
    LatLngBounds boundingBox;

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

    public Builder setBoundingBox(LatLngBounds boundingBox) {
      this.boundingBox = boundingBox;
      return this;
    }

    public NearbyStopsRequest build() {
      NearbyStopsRequest stopsRequest = new NearbyStopsRequest(listener);

      Request.Builder builder = new Request.Builder();

      // With both set, the location wins and the bounding box is ignored; a distance that was
      // never set goes to getStopsNearbyUrl as 0.0.
      if (location != null) {
        builder.url(TrimetURLBuilder.getStopsNearbyUrl(
            new LatLng(location.getLatitude(), location.getLongitude()), distance));
      } else if (boundingBox != null) {
        builder.url(TrimetURLBuilder.getStopsNearbyUrl(boundingBox));
      }

      // With neither location nor bounding box set, no URL was given, and OkHttp's
      // Request.Builder.build rejects a request without one.
      stopsRequest.request = builder.build();

      return stopsRequest;
    }
  }
}
