package ws.dordalix.adrian.portlandbus.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.services.GeofenceTransitionsIntentService;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class GeofenceManager
    implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

  private static final Logger LOG = Logger.forTag("GeofenceManager");

  /** Used to set an expiration time for a geofence, after which Location Services stops tracking the geofence. */
  public static final long GEOFENCE_EXPIRATION_IN_DAYS = 30;

  /** Expiration time of a geofence in milliseconds */
  public static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_DAYS * 24 * 60 * 60 * 1000;

  Context context;
  /** Provides access to the Geofencing API */
  GoogleApiClient googleApiClient;

  /**
   * The list of geofences to register.
   */
  ArrayList<Geofence> geofenceList = new ArrayList<>();

  /**
   * Used when requesting or removing geofences.
   */
  PendingIntent geofencePendingIntent;

  /**
   * Keeps the application context so the manager does not hold on to an activity; geofences are
   * registered only once the asynchronous connect reaches onConnected.
   */
  public void init(Context context) {
    this.context = context.getApplicationContext();
    googleApiClient = new GoogleApiClient.Builder(this.context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();

    googleApiClient.connect();
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    LOG.d("Connected to GoogleApiClient");
    updateGeofences();
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Refer to the reference doc for ConnectionResult to see what error codes might be returned in
    // onConnectionFailed.
    LOG.d("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
  }

  @Override
  public void onConnectionSuspended(int cause) {
    LOG.d("Connection suspended");
  }


  private GeofencingRequest getGeofencingRequest() {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    // A stop the device is already inside when the fences are added fires an enter transition
    // right away.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
    builder.addGeofences(geofenceList);
    return builder.build();
  }

  /**
   * Does nothing until the client is connected. All fences are removed first, so turning the
   * preference off or emptying the favorites leaves none registered.
   */
  public void updateGeofences() {
    // to be called whenever stops change
    if (!googleApiClient.isConnected()) {
      LOG.d("Not connected");
      return;
    }

    try {
      // Removal and addition both report to onResult, so a failure of either one is only logged.
      removeGeofences();

      List<Favorite> favorites = Favorite.load();
      if (!favorites.isEmpty() && Prefs.isGeofencesEnabled()) {
        populateGeofenceList();
        LocationServices.GeofencingApi.addGeofences(
            googleApiClient,
            getGeofencingRequest(),
            getGeofencePendingIntent()
        ).setResultCallback(this);
      }

    } catch (SecurityException securityException) {
      // Thrown when the location permission is not granted; nothing is retried.
      logSecurityException(securityException);
    }
  }

  public void removeGeofences() {
    if (!googleApiClient.isConnected()) {
      LOG.d("Not connected");
      return;
    }

    LOG.d("Removing geofences");
    try {
      LocationServices.GeofencingApi.removeGeofences(
          googleApiClient,
          // This is the same pending intent that was used in addGeofences().
          getGeofencePendingIntent()
      ).setResultCallback(this); // Result processed in onResult().
    } catch (SecurityException securityException) {
      logSecurityException(securityException);
    }
  }
  private void logSecurityException(SecurityException securityException) {
    LOG.e("Invalid location permission. " +
        "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
  }
  @Override
  public void onResult(Status status) {
    if (status.isSuccess()) {
      LOG.d("Geofences modified successfully");
    } else {
      // Get the status code for the error and log it.
      LOG.e("Error %s", status.getStatusCode());
    }
  }


  /**
   * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
   * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
   * current list of geofences.
   *
   * @return A PendingIntent for the IntentService that handles geofence transitions.
   */
  private PendingIntent getGeofencePendingIntent() {
    // Reuse the PendingIntent if we already have it.
    if (geofencePendingIntent != null) {
      return geofencePendingIntent;
    }
    Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
    // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
    // calling addGeofences() and removeGeofences().
    return PendingIntent.getService(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  private void populateGeofenceList() {
    float accuracy = getAccuracy();
    LOG.d("Populating geofences with an accuracy of %s", accuracy);
    // Cleared first so repeated updates do not register the same stop twice.
    geofenceList.clear();
    List<Favorite> favs = Favorite.load();
    for (Favorite fav : favs) {
      // The request id is the stop id, so transitions can be matched back to a favorite; the
      // radius in meters comes from getAccuracy.
      Geofence.Builder builder = new Geofence.Builder()
          .setRequestId(fav.getStopId())
          .setCircularRegion(
              fav.getLocation().latitude,
              fav.getLocation().longitude,
              accuracy
          )
          .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
          .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
              Geofence.GEOFENCE_TRANSITION_EXIT);
      geofenceList.add(builder.build());
    }
  }


  /**
   * Radius in meters: "high" gives a tighter 60, "low" a wider 300, and any other value 150.
   */
  private float getAccuracy() {
    float acc = 150f;
    if ("high".equals(Prefs.getGeofenceAccuracy())) {
      acc = 60f;
    } else if ("low".equals(Prefs.getGeofenceAccuracy())) {
      acc = 300f;
    }
    return acc;
  }

}
