package ws.dordalix.adrian.portlandbus.utils;

/** A generic callback that we can use to return data from async calls */
public interface Callback<T> {
  /** A successful operation */
  public void onResponse(T response);

  /** Call failed */
  public void onFailure(Exception exception);
}
