// Stand-in for Google Play services' geofencing API (LocationServices.GeofencingApi). It keeps the
// fences with their PendingIntent and follows the platform's GPS locations
// (android.location.LocationManager on the client's application Context, main looper). When a
// location enters or leaves a fence's circle it sends that PendingIntent with the transition, the
// request ids of the fences that fired and the location, which GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final String TAG = "GeofencingApi";

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.REQUEST_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.LOCATION";

    private static final int UNKNOWN = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = 2;

    private final List<Registration> registrations = new ArrayList<>();

    /** The platform manager the listener is registered on while there are fences, else null. */
    private android.location.LocationManager platform;
    private Context context;

    private final android.location.LocationListener platformListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }
    };

    GeofencingApi() {
    }

    /**
     * Adds the request's fences (a fence with the request id of a kept one replaces it), starts
     * following platform GPS locations and checks the last known one at once, so with
     * INITIAL_TRIGGER_ENTER a fence the device is already inside fires an enter transition.
     * Reports a success Status.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        android.location.LocationManager manager = FusedLocationProviderApi.platformManager(client);
        if (platform != null && platform != manager) {
            // Fences of an earlier application instance (another test) are dropped.
            platform.removeUpdates(platformListener);
            platform = null;
            registrations.clear();
        }
        context = client.getContext().getApplicationContext();
        for (Geofence fence : request.geofences) {
            removeRequestId(fence.getRequestId());
            registrations.add(new Registration(fence, pendingIntent, request.initialTrigger));
        }
        if (platform == null && !registrations.isEmpty()) {
            manager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0L, 0f,
                    platformListener, Looper.getMainLooper());
            platform = manager;
        }
        Location last = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        if (last != null) {
            check(last);
        }
        return new PendingResult<>(new Status(0));
    }

    /**
     * Forgets every fence added with this PendingIntent (equal by PendingIntent.equals) and stops
     * following locations when no fence is left. Reports a success Status.
     */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        if (registrations.isEmpty() && platform != null) {
            platform.removeUpdates(platformListener);
            platform = null;
        }
        return new PendingResult<>(new Status(0));
    }

    private void removeRequestId(String requestId) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            String id = it.next().fence.getRequestId();
            if (id == null ? requestId == null : id.equals(requestId)) {
                it.remove();
            }
        }
    }

    /**
     * Updates each fence's inside/outside state for the location and sends one intent per
     * PendingIntent and transition with the request ids of the fences that fired.
     */
    private void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        for (Registration registration : registrations) {
            Geofence fence = registration.fence;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.latitude, fence.longitude, distance);
            boolean inside = distance[0] <= fence.radius;
            int before = registration.state;
            registration.state = inside ? INSIDE : OUTSIDE;
            boolean enter = inside && (before == OUTSIDE || (before == UNKNOWN
                    && (registration.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0));
            boolean exit = !inside && before == INSIDE;
            if (enter && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                idsFor(entered, registration.pendingIntent).add(fence.getRequestId());
            } else if (exit && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                idsFor(exited, registration.pendingIntent).add(fence.getRequestId());
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static ArrayList<String> idsFor(Map<PendingIntent, ArrayList<String>> map, PendingIntent pendingIntent) {
        ArrayList<String> ids = map.get(pendingIntent);
        if (ids == null) {
            ids = new ArrayList<>();
            map.put(pendingIntent, ids);
        }
        return ids;
    }

    private void send(Map<PendingIntent, ArrayList<String>> fired, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : fired.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(EXTRA_REQUEST_IDS, entry.getValue());
            fillIn.putExtra(EXTRA_LOCATION, location);
            try {
                Log.d(TAG, "Transition " + transition + " for " + entry.getValue());
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "PendingIntent cancelled", e);
            }
        }
    }

    private static class Registration {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        int state = UNKNOWN;

        Registration(Geofence fence, PendingIntent pendingIntent, int initialTrigger) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }
}
