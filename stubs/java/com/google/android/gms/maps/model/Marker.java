// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker on the
// stand-in GoogleMap, made by GoogleMap.addMarker. At most one marker of a map shows its info
// window at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final List<Marker> markersOfMap;
    private final Runnable onChange;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker: the id is unique in its map, markersOfMap is the map's live
     * list of markers (this one already in it), onChange is run when the marker changes.
     */
    public Marker(String id, MarkerOptions options, List<Marker> markersOfMap, Runnable onChange) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.markersOfMap = markersOfMap;
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Takes the marker off its map (closing its info window). */
    public void remove() {
        infoWindowShown = false;
        markersOfMap.remove(this);
        onChange.run();
    }

    /** Opens this marker's info window and closes any other of its map. */
    public void showInfoWindow() {
        if (!markersOfMap.contains(this)) {
            return;
        }
        for (Marker marker : markersOfMap) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + title + " at " + position + "}";
    }
}
