/*
 * Fetches alerts text from the API server base setting plus "/alerts" and passes the raw body on
 * unchanged, while BaseRequest handles caching and delivery.
 */
package ws.dordalix.adrian.portlandbus.requests;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;

public class AlertsRequest extends BaseRequest<String> {

  private AlertsRequest(Listener<String> listener) {
    super(listener);
  }

  /**
   * One fixed key, so every alerts request shares a single cache entry whatever listener it
   * carries.
   */
  @Override String cacheKey() {
    return "AlertsRequest";
  }

  /**
   * 5 * 60 * 1000 = 300,000 ms, so a cached body is reused for five minutes.
   */
  @Override long cacheExpiration() {
    return 5 * 60 * 1000;
  }

  @Override String buildResultObject(String response) throws Exception {
    return response;
  }

  public static class Builder {

    Listener<String> listener;

    public Builder() {
    }

    public Builder setListener(Listener<String> listener) {
      this.listener = listener;
      return this;
    }

    public AlertsRequest build() {
      AlertsRequest alertsRequest = new AlertsRequest(listener);
      alertsRequest.request = new com.squareup.okhttp.Request.Builder()
          .url(PortlandBusApplication.setting(R.string.server_api_base) + "/alerts").build();
      return alertsRequest;
    }
  }
}
