// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the entry
// points of the fused location and geofencing APIs. Both hand on to the platform's
// android.location.LocationManager (GPS provider) instead of Play services.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
