// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a support
// Fragment holding a stand-in GoogleMap. It draws no map; its view is plain text saying where the
// camera is and how many markers there are, and the info window of a marker that shows one, which
// calls the map's info-window click listener when tapped.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private TextView statusView;
    private TextView infoWindowView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** The fragment's map, available from construction on. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xE0));
        float density = inflater.getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);

        statusView = new TextView(inflater.getContext());
        statusView.setPadding(padding, padding, padding, padding);
        statusView.setTextColor(Color.DKGRAY);
        layout.addView(statusView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        infoWindowView = new TextView(inflater.getContext());
        infoWindowView.setPadding(padding, padding, padding, padding);
        infoWindowView.setBackgroundColor(Color.WHITE);
        infoWindowView.setTextColor(Color.BLACK);
        infoWindowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Marker marker = shownInfoWindow();
                if (marker != null) {
                    map.clickInfoWindow(marker);
                }
            }
        });
        // The info window is drawn at the centre of the fragment's view, not above its marker's
        // position as on a Google map, and a tap anywhere on it counts as an info-window click.
        layout.addView(infoWindowView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        map.onChange = new Runnable() {
            @Override
            public void run() {
                showState();
            }
        };
        showState();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.onChange = null;
        statusView = null;
        infoWindowView = null;
    }

    private Marker shownInfoWindow() {
        for (Marker marker : map.markers) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    private void showState() {
        if (statusView == null) {
            return;
        }
        CameraPosition camera = map.getCamera();
        statusView.setText(String.format(Locale.US, "Map %.5f, %.5f zoom %.1f, %d markers",
                camera.target.latitude, camera.target.longitude, camera.zoom, map.markers.size()));
        Marker marker = shownInfoWindow();
        if (marker == null) {
            infoWindowView.setVisibility(View.GONE);
        } else {
            infoWindowView.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            infoWindowView.setVisibility(View.VISIBLE);
        }
    }
}
