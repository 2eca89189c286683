// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: names the
// image of a marker (a drawable resource id). The stand-in map draws no images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
