/*
 * Runs an HTTP request behind a cache in the Remember store. send either answers the listener from
 * a fresh cached body or clears the entry and hands the request to the application. The
 * getCallback callback parses each successful body, stores it with a timestamp and reports it.
 * Subclasses supply the key, the lifetime and the parsing.
 */
package ws.dordalix.adrian.portlandbus.requests;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Response;
import com.tumblr.remember.Remember;

import java.io.IOException;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public abstract class BaseRequest<T> {

  private static final Logger LOG = Logger.forTag("BaseRequest").andFeature(Logger.Feature.REQUEST);

  com.squareup.okhttp.Request request;
  /**
   * Null until clearCacheAndSendRequest runs; a cache hit leaves it null, and cancel then does
   * nothing.
   */
  Call call;

  Listener<T> listener;

  BaseRequest(Listener<T> listener) {
    this.listener = listener;
  }

  public com.squareup.okhttp.Request getOkHttpRequest() {
    return this.request;
  }

  public void cancel() {
    new Thread() {
      @Override
      public void run() {
        if (call != null) {
          call.cancel();
        }
      }
    }.start();
  }

  abstract T buildResultObject(String response) throws Exception;

  abstract String cacheKey();

  abstract long cacheExpiration();

  public Callback getCallback() {
    return new Callback() {
      @Override
      public void onFailure(com.squareup.okhttp.Request request, IOException e) {
        if (listener != null) {
          BaseRequest.this.listener.onError(e);
        }
      }

      @Override public void onResponse(Response response) throws IOException {
        String responseStr = response.body().string();
        if (listener != null) {
          if (response.isSuccessful()) {
            try {
              // Parsing runs first, so a body that fails to parse is reported as an error and
              // never cached; the raw string, not the parsed object, is what gets stored.
              T result = buildResultObject(responseStr);
              Remember.putString(cacheKey(), responseStr);
              Remember.putLong(cacheTimestampKey(), System.currentTimeMillis());
              listener.onResponse(result);
            } catch (Exception e) {
              listener.onError(e);
            }
          } else {
            LOG.e("Error! %s", response.code());
            // A non-2xx status becomes an IOException such as "HTTP 404", and nothing is cached.
            listener.onError(new IOException("HTTP " + response.code()));
          }
        }
      }
    };
  }

  private String cacheTimestampKey() {
    return cacheKey() + "Time";
  }

  // Answers from the cached response while it is still fresh, otherwise fetches it again.
  public void send() {
    if (this.listener != null) {
      String cachedJSON = Remember.getString(cacheKey(), null);
      Long lastUpdate = Remember.getLong(cacheTimestampKey(), 0);

      // Stale once stored time plus lifetime reaches now: a body stored at 1,000,000 with a
      // 300,000 ms lifetime is stale from 1,300,000 on; a missing timestamp reads 0 and is always
      // stale.
      if (lastUpdate + cacheExpiration() <= System.currentTimeMillis() || cachedJSON == null
          || listener == null) {
        clearCacheAndSendRequest();
      } else {
        try {
          this.listener.onResponse(buildResultObject(cachedJSON));
        } catch (Exception e) {
          clearCacheAndSendRequest();
        }
      }
    }
  }

  private void clearCacheAndSendRequest() {
    // Both keys are removed before the new request, so a failing fetch leaves no old entry behind.
    Remember.remove(cacheKey());
    Remember.remove(cacheTimestampKey());

    call = PortlandBusApplication.addRequest(this);
  }

  public interface Listener<T> {
    void onResponse(T response);
    void onError(Throwable throwable);
  }
}
