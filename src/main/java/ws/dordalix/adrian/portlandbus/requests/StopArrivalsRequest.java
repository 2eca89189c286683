/*
 * Fetches arrivals for the stops in an id array and passes the raw body on unchanged through
 * BaseRequest.
 */
package ws.dordalix.adrian.portlandbus.requests;

import java.util.Arrays;

public class StopArrivalsRequest extends BaseRequest<String> {

  private String[] stopsId;

  private StopArrivalsRequest(Listener<String> listener) {
    super(listener);
  }

  public void setStopsId(String[] stopsId) {
    this.stopsId = stopsId;
  }

  @Override String cacheKey() {
    // Arrays.toString makes the key order-sensitive: {"7", "8"} gives "StopArrivalsRequest[7, 8]",
    // while {"8", "7"} gets a different entry.
    return "StopArrivalsRequest" + Arrays.toString(stopsId);
  }

  @Override long cacheExpiration() {
    // 30,000 ms, so arrivals are served from cache for up to thirty seconds.
    return 30 * 1000;
  }

  @Override String buildResultObject(String response) throws Exception {
    return response;
  }

  public static class Builder {

    String[] stopsId;
    Listener<String> listener;

    public Builder() {
    }

    public Builder setListener(Listener<String> listener) {
      this.listener = listener;
      return this;
    }

    public Builder setStopsId(String[] stopsId) {
      this.stopsId = stopsId;
      return this;
    }

    public StopArrivalsRequest build() {
      StopArrivalsRequest timesRequest = new StopArrivalsRequest(listener);
      // Stored so that cacheKey reflects the same ids the URL uses.
      timesRequest.setStopsId(stopsId);
      timesRequest.request =
          new com.squareup.okhttp.Request.Builder().url(TrimetURLBuilder.getStopUrl(stopsId)).build();
      return timesRequest;
    }
  }
}
