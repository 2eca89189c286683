// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: reads back
// what the stand-in GeofencingApi put into the PendingIntent it sent (transition, request ids of
// the triggering fences, location). An intent without those extras has an error.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    /** Error code of an intent that was not sent by the geofencing stand-in. */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
                            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> fences = new ArrayList<>();
        if (intent == null || !intent.hasExtra(GeofencingApi.EXTRA_TRANSITION)) {
            return new GeofencingEvent(GEOFENCE_NOT_AVAILABLE, -1, fences, null);
        }
        ArrayList<String> ids = intent.getStringArrayListExtra(GeofencingApi.EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                fences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(-1,
                intent.getIntExtra(GeofencingApi.EXTRA_TRANSITION, -1),
                fences,
                (Location) intent.getParcelableExtra(GeofencingApi.EXTRA_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** -1 when there is no error. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT, -1 on error. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The fences that fired, carrying their request ids only. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
