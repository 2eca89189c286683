package ws.dordalix.adrian.portlandbus.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ConcurrentHashMap;

import ws.dordalix.adrian.portlandbus.utils.log.Logger;

/**
 * This manager provides a wrapper for everything map location related.
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

  private static final Logger LOG = Logger.forTag("LocationManager");

  /** A mapping of our listeners with a unique identifier */
  private ConcurrentHashMap<String, Listener> locationListeners;

  /** Our singleton instance */
  private static LocationManager instance;

  /** Private members */
  private Context context;

  private Location currentLocation;

  private GoogleApiClient googleApiClient;

  private LocationRequest locationRequest;

  /** How often updates required for location tasks */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000L;

  /** The fastest rate for active location updates. Exact. */
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2500L;

  /** Private constructor */
  private LocationManager(Context context) {
    this.context = context;
    locationListeners = new ConcurrentHashMap<String, Listener>();
    buildGoogleApiClient();
  }

  /**
   * The init() method gets called to create the singleton instance.
   * After calling init(Context) shared() while be available.
   */
  public static void init(Context context) {
    // Each call replaces the instance and builds and connects a new client.
    LocationManager.instance = new LocationManager(context);
  }

  /**
   * The shared() method gives you access to the shared instance.
   * 
   * @return The current location manager shared instance
   * @exception IllegalStateException
   *              when LocationManager.init(Context) hasn't been called yet.
   */
  public static LocationManager shared() {
    if (LocationManager.instance == null) {
      throw new IllegalStateException("Init has not been called");
    }
    return LocationManager.instance;
  }

  /** Location information */
  public Location getLastKnownLocation() {
    // Asks the client directly rather than returning the location cached from updates.
    return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
  }

  /** Add a location listener to receive updates on location changes */
  public void addLocationListener(Listener listener) {
    // contains() on a ConcurrentHashMap checks values, so the same listener object is not added
    // twice; another listener with the same tag replaces the stored one.
    if (listener != null && !locationListeners.contains(listener)) {
      boolean emptyBefore = locationListeners.isEmpty();
      locationListeners.put(listener.getLocationTag(), listener);
      LOG.d("Added listener. We have %s", locationListeners.size());
      // Updates start only with the first listener and only if connected; otherwise onConnected
      // starts them.
      if (emptyBefore) {
        // turn on updates again
        startLocationUpdates();
      }
    }
  }

  /** Remove a previously added location listener */
  public void removeLocationListener(Listener listener) {
    if (listener != null && locationListeners.contains(listener)) {
      locationListeners.remove(listener.getLocationTag());
      if (locationListeners.isEmpty()) {
        stopLocationUpdates();
      }
      LOG.d("Removed listener. We have %s", locationListeners.size());
    }
  }


  protected synchronized void buildGoogleApiClient() {
    googleApiClient = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    googleApiClient.connect();
    createLocationRequest();
  }

  protected void createLocationRequest() {
    locationRequest = new LocationRequest();
    // Updates are requested every 5 seconds but accepted as often as every 2.5 seconds, at high
    // accuracy.
    locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
    locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  private void startLocationUpdates() {
    // Does nothing when not connected; onConnected calls this again once the connection is made.
    if (googleApiClient.isConnected()) {
      LOG.d("Starting location updates");
      LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }
  }

  private void stopLocationUpdates() {
    LOG.d("Stopping location updates");
    if (googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }
  }


  @Override
  public void onConnected(Bundle connectionHint) {
    LOG.d("Google Play Services... connected");
    // Seeds the cached location only once; later fixes come from onLocationChanged.
    if (currentLocation == null) {
      currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }
    // Updates start even with no listeners; the first fix then stops them in onLocationChanged.
    startLocationUpdates();
  }

  public void onDisconnected() {
    LOG.d("Google Play Services... disconnected");
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    LOG.e("Error connecting to Play Services");
  }


  @Override
  public void onConnectionSuspended(int cause) {
    // The connection to Google Play services was lost for some reason. We call connect() to
    // attempt to re-establish the connection.
    googleApiClient.connect();
  }

  @Override
  public void onLocationChanged(Location location) {
    currentLocation = location;
    if (currentLocation != null) {
      LOG.d("Got a location, delivering it to %s listeners", locationListeners.size());

      // With no listeners left, updates are turned off instead of delivered.
      if (locationListeners.isEmpty()) {
        stopLocationUpdates();
      } else {
        for (Listener listener : locationListeners.values()) {
          listener.onLocationChanged(location);
        }
      }
    }
  }


  /** Listener that can be implemented to receive updates on location changes */
  public interface Listener {
    public String getLocationTag();

    public void onLocationChanged(Location newLocation);
  }
}
