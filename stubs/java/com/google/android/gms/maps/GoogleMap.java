// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. There is no map
// renderer: the map keeps its camera (target, zoom, bearing) and markers, computes the visible box
// from the camera for a phone-size viewport (360 x 640 dp, Web Mercator, 256 dp tiles, bearing
// ignored) and calls the camera-change listener on the main looper after each camera move, as the
// real map does once a move has ended. SupportMapFragment shows its state as text.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    static final double VIEWPORT_WIDTH_DP = 360;
    static final double VIEWPORT_HEIGHT_DP = 640;
    private static final double TILE_DP = 256;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f);
    final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private boolean buildingsEnabled;
    private boolean trafficEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Run when camera or markers change; set by SupportMapFragment to redraw its view. */
    Runnable onChange;

    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            if (onChange != null) {
                onChange.run();
            }
        }
    };

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Called with the marker whose shown info window is tapped; null removes it. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Called after every camera move with the new position; null removes it. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Moves the camera at once and calls the camera-change listener (the one set when the call
     * runs) with the new position on the next turn of the main looper.
     */
    public void animateCamera(CameraUpdate update) {
        final CameraPosition position = update.position;
        camera = position;
        changed.run();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /** A projection of the camera as it is now. */
    public Projection getProjection() {
        return new Projection(visibleBounds());
    }

    /** Adds a marker with a new id ("m0", "m1", ... in this map). */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers, changed);
        markers.add(marker);
        changed.run();
        return marker;
    }

    CameraPosition getCamera() {
        return camera;
    }

    /** What tapping the shown info window does: calls the info-window click listener. */
    void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The box a 360 x 640 dp viewport shows around the camera target at the camera zoom. */
    private LatLngBounds visibleBounds() {
        double worldDp = TILE_DP * Math.pow(2, camera.zoom);
        double centerY = mercatorY(camera.target.latitude) * worldDp;
        double north = latitudeOf((centerY - VIEWPORT_HEIGHT_DP / 2) / worldDp);
        double south = latitudeOf((centerY + VIEWPORT_HEIGHT_DP / 2) / worldDp);
        double halfSpan = Math.min(180, VIEWPORT_WIDTH_DP / 2 / worldDp * 360);
        double west = camera.target.longitude - halfSpan;
        double east = camera.target.longitude + halfSpan;
        if (halfSpan >= 180) {
            west = -180;
            east = 180;
        } else {
            if (west < -180) {
                west += 360;
            }
            if (east > 180) {
                east -= 360;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    /** Web Mercator y of a latitude, 0 at the top of the world and 1 at its bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        double y = Math.max(0, Math.min(1, mercatorY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
