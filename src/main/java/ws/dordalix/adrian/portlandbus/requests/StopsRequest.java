/*
 * Fetches the stop list for one route, with the URL from TrimetURLBuilder.getLineStopsUrl, and
 * passes the raw body on unchanged through BaseRequest.
 */
package ws.dordalix.adrian.portlandbus.requests;

public class StopsRequest extends BaseRequest<String> {
  private String routeId;

  private StopsRequest(Listener<String> listener) {
    super(listener);
  }

  public void setRouteId(String routeId) {
    this.routeId = routeId;
  }

  @Override String cacheKey() {
    // One entry per route, for example "StopsRequest100"; a null id gives "StopsRequestnull".
    return "StopsRequest" + routeId;
  }

  @Override long cacheExpiration() {
    // 24 * 60 * 60 * 1000 = 86,400,000 ms, a full day, which stays inside int range before it
    // widens to long.
    return 24 * 60 * 60 * 1000;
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

    public StopsRequest build() {
      StopsRequest stopsRequest = new StopsRequest(listener);
      stopsRequest.setRouteId(routeId);
      stopsRequest.request =
          new com.squareup.okhttp.Request.Builder().url(TrimetURLBuilder.getLineStopsUrl(routeId)).build();
      return stopsRequest;
    }

  }
}
