/*
 * Shows transit stops around the map's visible area on a map and in a list in a bottom sheet,
 * updating as the camera moves. Each camera change, except while a marker's info window is open,
 * cancels any pending request and asks Stop.nearby for the stops in the new bounds. The result
 * comes back as an UpdateViewEvent. Its handler sorts the stops by distance from the bounds'
 * center, redraws up to MAX_STOPS markers, and hands the same marker/stop list to StopsAdapter.
 * Location updates only move the camera, and the camera move then triggers the fetch.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wnafee.vector.MorphButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.events.HideFABEvent;
import ws.dordalix.adrian.portlandbus.events.ShowFABEvent;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.requests.NearbyStopsRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.GeoLocation;
import ws.dordalix.adrian.portlandbus.utils.LocationManager;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.views.bottomsheet.BottomSheetLayout;

public class NearbyFragment extends BaseFragment implements LocationManager.Listener {

    /**
     * Caps the markers and list rows per refresh: after sorting, only the 30 stops nearest the map
     * center are kept.
     */
    private static final int MAX_STOPS = 30;
    /**
     * Passed to Stop.nearby together with the visible bounds on every refresh.
     */
    private static final int RADIUS = 1500;
    /**
     * Compared with Location.getAccuracy(), which is in meters, so a fix accurate to under 150 m
     * stops further location updates.
     */
    private static final int MIN_ACCURACY = 150;

    /**
     * Camera target used when setUpMap runs before any stops have been loaded.
     */
    private static final LatLng PDX_LOCATION = new LatLng(45.52d, -122.681944d);

    SupportMapFragment mapFragment;
    GoogleMap map;

    BottomSheetLayout bottomSheet;
    View bottomSheetView;

    RecyclerView recyclerView;

    StopsAdapter adapter;

    /**
     * Links each drawn marker to its stop. It is used to find the stop for a tapped info window
     * and to check for open info windows, and the adapter holds this same list object.
     */
    List<Pair<Marker, Stop>> stopMarkers = new ArrayList<>();

    /**
     * Center of the bounds of the last response, not the device fix. It stays null until the first
     * response arrives, and both the sort and the list's distances are measured from it.
     */
    LatLng currentLocation;

    /**
     * The in-flight nearby-stops request, kept so the next refresh or onDestroyView can cancel it.
     */
    NearbyStopsRequest request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nearby, container, false);

        bottomSheet = (BottomSheetLayout) v.findViewById(R.id.fn_bottomsheet);

        // Keeps the map fully visible and usable behind the sheet.
        bottomSheet.setShouldDimContentView(false);

        mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fn_map, mapFragment).commit();

        bottomSheetView = inflater.inflate(R.layout.fragment_nearby_bottomsheet, bottomSheet, false);

        recyclerView = (RecyclerView) bottomSheetView.findViewById(R.id.fn_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter = new StopsAdapter(recyclerView.getContext());
        recyclerView.setAdapter(adapter);

        // The sheet is shown right away, so its title row reads "Acquiring your location..." until
        // stops arrive.
        bottomSheet.showWithSheetView(bottomSheetView);

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        setUpMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The home pager also resumes the tab beside the shown one; only the shown tab goes on.
        if (!getUserVisibleHint()) {
            return;
        }
        HideFABEvent.hide().post();
        setUpMapIfNeeded();
        LocationManager.shared().addLocationListener(this);
    }

    /**
     * The home pager keeps this tab resumed while another one shows and only changes this hint,
     * so showing the tab counts as resuming it and leaving it as pausing it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                onResume();
            } else {
                onPause();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ShowFABEvent.show().post();
        LocationManager.shared().removeLocationListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelled so that no late response posts an update for a view that is gone.
        if (request != null) {
            request.cancel();
            request = null;
        }

        if (map != null) {
            // Clearing the map listeners drops the anonymous classes that hold this fragment and
            // its stopMarkers.
            map.setOnInfoWindowClickListener(null);
            map.setOnCameraChangeListener(null);
            map = null;
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        adapter = null;
        stopMarkers.clear();
        mapFragment = null;

        if (bottomSheet != null) {
            bottomSheet.setOnSheetStateChangeListener(null);
            bottomSheet = null;
        }
    }

    private void setUpMapIfNeeded() {
        // getMap() gives null while the map fragment isn't ready. For that reason this runs from
        // both onStart and onResume, and the listeners are simply set again if the map is already
        // there.
        map = mapFragment.getMap();
        if (map != null) {
            setUpMap();
        }
    }

    private void setUpMap() {
        if (map != null) {
            map.setMyLocationEnabled(true);
            map.setBuildingsEnabled(true);
            map.setTrafficEnabled(true);

            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Matches markers by id to find the stop whose info window was tapped, then
                    // opens that stop's screen.
                    for (Pair<Marker, Stop> item : stopMarkers) {
                        if (item.first.getId().equals(marker.getId())) {
                            startActivity(StopActivity.intent(getActivity(), item.second.getId(),
                                    item.second.getDesc()));
                        }
                    }
                }
            });

            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // A refresh removes every marker, so it is skipped while any info window is
                    // open to keep that window on screen.
                    for (Pair<Marker, Stop> m : stopMarkers) {
                        if (m.first.isInfoWindowShown()) {
                            return;
                        }
                    }

                    // Uses the bounds actually visible after the move, so panning or zooming by
                    // hand refreshes the stops too.
                    NearbyFragment.this.updateForBoundingBox(map.getProjection().getVisibleRegion().latLngBounds);
                }
            });

            // Only before the first response. Later setups keep the camera where it was.
            if (currentLocation == null) {
                moveCamera(PDX_LOCATION, 10.0f);
            }
        }
    }

    private void moveCamera(LatLng location, float zoom) {
        if (map != null) {
            CameraPosition cam = new CameraPosition.Builder().target(location)
                    .zoom(zoom).bearing(0f).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cam));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cancels any pending fetch, because the camera move below will start a new one through
        // the camera-change listener.
        if (request != null) {
            request.cancel();
        }

        if (location != null) {
            // Zoom 15 is applied on every update, so each new fix recenters the map at street
            // level.
            moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), 15f);

            // Once a fix is within 150 m the listener unregisters, and later updates no longer
            // move the map. onResume registers it again.
            if (location.hasAccuracy() && location.getAccuracy() < MIN_ACCURACY) {
                LocationManager.shared().removeLocationListener(this);
            }
        }
    }

    @Override
    public String getLocationTag() {
        return "NearbyFragment";
    }

    private void updateForBoundingBox(final LatLngBounds boundingBox) {
        // Only the newest bounds matter, so an older request is cancelled before it can post stale
        // stops.
        if (request != null) {
            request.cancel();
        }

        request = Stop.nearby(boundingBox, RADIUS, new Callback<List<Stop>>() {
            @Override
            public void onFailure(Exception e) {
                LOG.e("Error retrieving nearby stops", e);
            }

            @Override
            public void onResponse(List<Stop> stops) {
                // The stops and the bounds they were fetched for travel together as an event, and
                // onEventMainThread does all view changes.
                UpdateViewEvent.update(stops, boundingBox).post();
            }
        });
    }


    /**
     * Handles the event posted by updateForBoundingBox. It mutates the list it receives by sorting
     * it in place.
     */
    public void onEventMainThread(UpdateViewEvent event) {
        List<Stop> stops = event.stops;
        currentLocation = new LatLng(event.boundingBox.getCenter().latitude, event.boundingBox.getCenter().longitude);
        // Sorts ascending by distance, so the nearest stop is first and the MAX_STOPS cut below
        // keeps the closest ones.
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                return Float.compare(GeoLocation.distFrom(lhs.getLatLng(), currentLocation), GeoLocation.distFrom(rhs.getLatLng(), currentLocation));
            }
        });

        if (stopMarkers != null) {
            for (Pair<Marker, Stop> marker : stopMarkers) {
                // Takes the old markers off the map. The clear then empties the list that the
                // adapter also holds, before the new pairs are added.
                marker.first.remove();
            }
            stopMarkers.clear();
        } else {
            stopMarkers = new ArrayList<>();
        }

        int i = 0;
        for (Stop stop : stops) {
            // Example: 45 stops returned gives 30 markers. Stops 31 to 45 in distance order get no
            // marker and no row.
            if (i >= MAX_STOPS) {
                break;
            }
            i++;

            Marker marker = map.addMarker(new MarkerOptions()
                    .title("#" + stop.getId() + " " + stop.getDesc())
                    .snippet("Lines: " + Strings.getNameListForLines(stop.getRoutes().toArray(new String[0])))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_stop))
                    .rotation(getRotation(stop))
                    .position(stop.getLatLng())
            );

            stopMarkers.add(new Pair<>(marker, stop));
        }

        // Gives the adapter the same center the sort used, so the "mi away" text agrees with the
        // row order.
        adapter.setCurrentLocation(currentLocation);
        adapter.setStops(stopMarkers);
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the stop's direction text into a marker rotation, matched case-insensitively. For
     * example, "Southbound" gives 90, "WESTBOUND" gives 180, and "EASTBOUND" or any other value
     * gives 0.
     */
    private float getRotation(Stop stop) {
        float rotation;

        switch (stop.getDirection().toUpperCase()) {
            case "NORTHBOUND":
                rotation = 270;
                break;

            case "SOUTHBOUND":
                rotation = 90;
                break;

            case "WESTBOUND":
                rotation = 180;
                break;

            case "EASTBOUND":
            default:
                rotation = 0;
        }
        return rotation;
    }

    /**
     * Carries one response's stops and the bounds they were fetched for from the request callback
     * to onEventMainThread.
     */
    private static class UpdateViewEvent extends BaseEvent {
        public List<Stop> stops;
        public LatLngBounds boundingBox;

        private UpdateViewEvent(List<Stop> stops, LatLngBounds boundingBox) {
            this.stops = stops;
            this.boundingBox = boundingBox;
        }

        public static UpdateViewEvent update(List<Stop> stops, LatLngBounds boundingBox) {
            return new UpdateViewEvent(stops, boundingBox);
        }
    }


    /**
     * Lists a title row at position 0, then one row per stop in stopMarkers order. It reaches the
     * fragment's bottomSheet and startActivity directly as an inner class.
     */
    public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {

        private static final int TYPE_TITLE = 0;
        private static final int TYPE_STOP = 1;
        private final TypedValue typedValue = new TypedValue();
        List<Pair<Marker, Stop>> stops = new ArrayList<>();
        LatLng currentLocation;
        private int background;

        public StopsAdapter(Context context) {
            // Resolves the theme's selectableItemBackground to a resource id once. Stop rows use
            // it as their background for touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            background = typedValue.resourceId;
        }

        public void setStops(List<Pair<Marker, Stop>> stops) {
            // Keeps a reference, not a copy, so later changes to the fragment's stopMarkers show
            // up here at the next notifyDataSetChanged.
            this.stops = stops;
        }

        public void setCurrentLocation(LatLng currentLocation) {
            this.currentLocation = currentLocation;
        }

        @Override
        public int getItemCount() {
            // One extra for the title row. For example, 5 stops give 6 rows, and an empty list
            // still shows the title.
            return stops.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_TITLE : TYPE_STOP;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            if (viewType == TYPE_TITLE) {
                holder = new TitleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_nearby_title, parent, false));
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_nearby_item, parent, false);
                v.setBackgroundResource(background);
                holder = new StopViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            int pos = position;
            if (getItemViewType(position) == TYPE_TITLE) {
                final TitleViewHolder holder = (TitleViewHolder) viewHolder;
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet only toggles between expanded and peeking when there are stops
                        // to show.
                        if (stops != null && !stops.isEmpty() && bottomSheet != null) {
                            if (bottomSheet.getState() == BottomSheetLayout.State.EXPANDED) {
                                bottomSheet.peekSheet();
                            } else {
                                bottomSheet.expandSheet();
                            }
                        }
                    }
                });

                // An empty list with no center yet means no response has arrived. An empty list
                // with a center means the area really has no stops.
                if (!stops.isEmpty()) {
                    holder.title.setText("Showing " + stops.size() + " stops nearby");
                    holder.indicator.setVisibility(View.VISIBLE);
                } else {
                    if (currentLocation == null) {
                        holder.title.setText("Acquiring your location...");
                        holder.indicator.setVisibility(View.INVISIBLE);
                    } else {
                        holder.title.setText("Showing 0 stops nearby");
                        holder.indicator.setVisibility(View.INVISIBLE);
                    }
                }
                // Reset on every bind, and the sheet listener is replaced each time, so it always
                // animates the indicator in the title row that was bound last.
                holder.indicator.setState(MorphButton.MorphState.START);

                bottomSheet.setOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                    @Override
                    public void onSheetStateChanged(BottomSheetLayout.State state) {
                        if (state == BottomSheetLayout.State.EXPANDED) {
                            holder.indicator.setState(MorphButton.MorphState.END, true);
                        } else {
                            holder.indicator.setState(MorphButton.MorphState.START, true);
                        }
                    }
                });
            } else {
                final StopViewHolder holder = (StopViewHolder) viewHolder;
                // Skips the title row. For example, adapter position 3 shows stops.get(2).
                pos -= 1;
                final Pair<Marker, Stop> pair = stops.get(pos);

                holder.stopName.setText(pair.second.getDesc());

                holder.stopInfo.setText(Html.fromHtml("Lines: " + Strings.getNameListForLines(pair.second.getRoutes().toArray(new String[0])) + "<br>"
                        + pair.second.getDirection() + "<br>"
                        + GeoLocation.distStringFrom(pair.second.getLatLng(), currentLocation) + "mi away"
                ));

                holder.container.setBackgroundResource(background);

                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the marker's info window on the map before starting the stop's
                        // screen.
                        pair.first.showInfoWindow();
                        startActivity(StopActivity.intent(holder.container.getContext(), pair.second.getId(), pair.second.getDesc()));
                    }
                });
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            final View container;

            public ViewHolder(View v) {
                super(v);
                container = v;
            }
        }

        public class StopViewHolder extends ViewHolder {
            final TextView stopName;
            final TextView stopInfo;

            public StopViewHolder(View v) {
                super(v);
                stopName = (TextView) v.findViewById(R.id.fni_stop_name);
                stopInfo = (TextView) v.findViewById(R.id.fni_stop_info);
            }
        }

        public class TitleViewHolder extends ViewHolder {
           final  TextView title;
           final  MorphButton indicator;

            public TitleViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.fnt_title);
                indicator = (MorphButton) v.findViewById(R.id.fnt_indicator);
            }
        }
    }
}
