// Stand-in for Google Play services' fused location provider API
// (LocationServices.FusedLocationApi). It hands on to the platform's
// android.location.LocationManager, GPS provider, on the application Context of the client, so a
// location given to the platform (under Robolectric: ShadowLocationManager.simulateLocation or
// setLastKnownLocation) reaches the listeners. Updates arrive on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FusedLocationProviderApi {

    /** Platform listener and the platform manager it is registered on, per app listener. */
    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The platform's last known GPS location, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return platformManager(client).getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Registers a platform listener for GPS updates that hands every location on to the listener
     * (no minimum time or distance). A listener already registered is registered anew.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationManager manager = platformManager(client);
        // Registrations on another platform manager belong to an earlier application instance
        // (an earlier test): they are dropped.
        Iterator<Registration> it = registrations.values().iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.manager != manager) {
                registration.manager.removeUpdates(registration.platformListener);
                it.remove();
            }
        }
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0L, 0f,
                platformListener, Looper.getMainLooper());
        registrations.put(listener, new Registration(manager, platformListener));
    }

    /** Unregisters the platform listener that hands on to the listener, if any. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration.platformListener);
        }
    }

    static android.location.LocationManager platformManager(GoogleApiClient client) {
        return (android.location.LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    private static class Registration {
        final android.location.LocationManager manager;
        final android.location.LocationListener platformListener;

        Registration(android.location.LocationManager manager,
                     android.location.LocationListener platformListener) {
            this.manager = manager;
            this.platformListener = platformListener;
        }
    }
}
