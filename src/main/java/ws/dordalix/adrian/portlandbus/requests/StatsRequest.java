/*
 * Fetches statistics for one route from the API server base setting plus "/stats/" and the route
 * id, and passes the raw body on unchanged through BaseRequest.
 */
package ws.dordalix.adrian.portlandbus.requests;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;

public class StatsRequest extends BaseRequest<String> {

  private String routeId;

  private StatsRequest(String routeId, Listener<String> listener) {
    super(listener);
    this.routeId = routeId;
  }

  @Override String cacheKey() {
    // Keyed by route, so "StatsRequest-12" and "StatsRequest-15" are cached separately, each for
    // five minutes.
    return "StatsRequest-" + routeId;
  }

  @Override long cacheExpiration() {
    return 5 * 60 * 1000;
  }

  @Override String buildResultObject(String response) throws Exception {
    return response;
  }

  public static class Builder {

    String routeId;
    Listener<String> listener;

    public Builder() {
    }

    public Builder setListener(Listener<String> listener) {
      this.listener = listener;
      return this;
    }

    public Builder setRouteId(String routeId) {
      this.routeId = routeId;
      return this;
    }

    public StatsRequest build() {
      StatsRequest statsRequest = new StatsRequest(routeId, listener);
      statsRequest.request = new com.squareup.okhttp.Request.Builder()
          .url(PortlandBusApplication.setting(R.string.server_api_base) + "/stats/" + routeId).build();
      return statsRequest;
    }
  }
}
