/*
 * Fetches cards text from the files server base setting plus "/cards" and passes the raw body on
 * unchanged, while BaseRequest handles caching and delivery.
 */
package ws.dordalix.adrian.portlandbus.requests;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;

public class CardsRequest extends BaseRequest<String> {

  private CardsRequest(Listener<String> listener) {
    super(listener);
  }

  /**
   * One fixed key, so all cards requests share a single cache entry.
   */
  @Override String cacheKey() {
    return "CardsRequest";
  }

  /**
   * 60 * 60 * 1000 = 3,600,000 ms, so a cached body serves for one hour.
   */
  @Override long cacheExpiration() {
    return 60 * 60 * 1000;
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

    public CardsRequest build() {
      CardsRequest cardsRequest = new CardsRequest(listener);
      cardsRequest.request = new com.squareup.okhttp.Request.Builder()
          .url(PortlandBusApplication.setting(R.string.server_files_base) + "/cards").build();
      return cardsRequest;
    }
  }
}
