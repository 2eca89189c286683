/*
 * Lets the user check in on a nearby vehicle. Location updates arrive while the activity is
 * started. Each fix with a reported accuracy under 150 meters starts Bus.get for nearby buses, and
 * any earlier request is cancelled first. The result is stored in the adapter, and an
 * UpdateViewEvent is posted that onEventMainThread uses to refresh the list. Tapping a bus asks
 * for confirmation, saves a Parse "Checkin" object in the background, and on success offers to
 * open CheckinGetoffActivity and close this screen.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.models.Bus;
import ws.dordalix.adrian.portlandbus.requests.NearbyBusesRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Dialogs;
import ws.dordalix.adrian.portlandbus.utils.GeoLocation;
import ws.dordalix.adrian.portlandbus.utils.LocationManager;
import ws.dordalix.adrian.portlandbus.utils.Strings;

/**
 * Given a starting location display the buses the user can hop on to, and then once they choose one
 * store it for posterity.
 */
public class CheckinActivity extends BaseActivity implements LocationManager.Listener {

    // Locations must be more accurate than this before nearby buses are looked up
    private static final int ACCURACY_THRESHOLD_METERS = 150;

    RecyclerView recyclerView;
    Toolbar toolbar;
    CheckinBusesAdapter adapter;
    /**
     * Holds the latest location received, even one too inaccurate to trigger a lookup; bus
     * distances in the list are measured from it.
     */
    Location currentLocation;
    /**
     * The newest nearby-bus request, kept so a newer location can cancel it.
     */
    NearbyBusesRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        recyclerView = findViewById(R.id.ac_buses);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CheckinBusesAdapter(this);
        recyclerView.setAdapter(adapter);
        toolbar = findViewById(R.id.ac_toolbar);

        setSupportActionBar(toolbar);
        setTitle("Checkin");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Listening only between onStart and onStop means no lookups run while the activity is
        // hidden.
        LocationManager.shared().addLocationListener(this);

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Checkin"));
    }

    @Override
    protected void onStop() {

        super.onStop();
        LocationManager.shared().removeLocationListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public String getLocationTag() {

        // The fixed tag this activity passes to LocationManager.
        return "CheckinActivity";
    }

    @Override
    public void onLocationChanged(Location location) {

        currentLocation = location;

        // Skips the lookup when there is no fix, no accuracy value, or an accuracy of 150 meters
        // or more. For example, a fix at 40 m goes on and one at 200 m is ignored.
        if(currentLocation == null ||
                !currentLocation.hasAccuracy() ||
                (currentLocation.getAccuracy() >= ACCURACY_THRESHOLD_METERS)) {
            return;
        }

        if(request != null) {
            // Cancelled so an answer for an older location cannot replace the list after a newer
            // one.
            request.cancel();
        }

        // Searches around the current location with the fixed value 0.5, and keeps the returned
        // request for cancelling later.
        request = Bus.get(currentLocation, 0.5, new Callback<List<Bus>>() {
            @Override
            public void onResponse(List<Bus> buses) {

                // The list is swapped here, but the RecyclerView is only told about it when the
                // posted event is handled.
                adapter.setBuses(buses);
                UpdateViewEvent.update().post();
            }

            @Override
            public void onFailure(Exception e) {
            }
        });

    }

    /**
     * Notify the adapter that the nearby buses changed
     */
    public void onEventMainThread(UpdateViewEvent ev) {

        // Receives the UpdateViewEvent posted from the nearby-bus callback. The base class
        // registers the activity for events from onStart to onStop, so no refresh happens while it
        // is stopped.
        adapter.notifyDataSetChanged();
    }

    /**
     * Poke the UI probably because nearby buses changed
     */
    private static class UpdateViewEvent extends BaseEvent {

        /**
         * Each call makes a fresh event with no data; it only signals that the adapter's list
         * changed.
         */
        public static UpdateViewEvent update() {

            return new UpdateViewEvent();
        }
    }

    /**
     * The bus options
     */
    public class CheckinBusesAdapter extends RecyclerView.Adapter<CheckinBusesAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<Bus> buses = new ArrayList<>();

        public CheckinBusesAdapter(Context context) {

            // Resolves the theme's selectableItemBackground once so every row gets the same touch
            // feedback background.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        /**
         * Replaces the list reference without notifying the view; the caller must trigger the
         * refresh.
         */
        public void setBuses(List<Bus> buses) {

            this.buses =  buses;
        }

        @Override
        public int getItemCount() {

            return buses.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_checkin_item, parent, false);
            v.setBackgroundResource(mBackground);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final Bus bus = buses.get(position);

            // Routes with a known line name are shown as trains, everything else as buses
            if(Strings.getNameForLine(bus.getRouteId()) == null) {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus));
            }
            else {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_train));
            }
            holder.line.setText(bus.getSign());
            // Distance is from the latest stored location to the bus. The row reads like "#1234,
            // 0.3mi away", using the vehicle id and GeoLocation.distStringFrom.
            holder.distance.setText("#" + bus.getVehicleId() + ", " + GeoLocation.distStringFrom(
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), bus.getLocation()) +
                    "mi away");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {


                    AlertDialog ad = new AlertDialog.Builder(v.getContext()).
                            setTitle("Checking you in, are you sure?").
                            setMessage("#" + bus.getVehicleId() + " " + bus.getSign()).
                            setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Shown while the check-in saves and dismissed first thing in
                                    // the save callback, whether it worked or failed.
                                    final Dialog workingDialog = Dialogs.loadingDialog(v.getContext(), "Working, working, working...");
                                    workingDialog.show();

                                    // Records the vehicle, trip, last and next stop ids, position,
                                    // route and sign text of the chosen bus.
                                    ParseObject checkin = new ParseObject("Checkin");
                                    checkin.put("vehicleId", bus.getVehicleId());
                                    checkin.put("tripId", bus.getTripId());
                                    checkin.put("lastLocId", bus.getLastLocId());
                                    checkin.put("nextLocId", bus.getNextLocId());
                                    checkin.put("latitude", bus.getLocation().latitude);
                                    checkin.put("longitude", bus.getLocation().longitude);
                                    checkin.put("route", bus.getRouteId());
                                    checkin.put("signMessageLong", bus.getSign());
                                    // The current Parse user is attached only when someone is
                                    // logged in; otherwise the check-in is saved without a user.
                                    if(ParseUser.getCurrentUser() != null) {
                                        checkin.put("user", ParseUser.getCurrentUser());
                                    }
                                    checkin.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            workingDialog.dismiss();

                                            // A null exception means the save worked.
                                            if(e == null) {
                                                new AlertDialog.Builder(v.getContext()).
                                                        setTitle("Cool, we got you there").
                                                        setMessage("Do you want me to warn you when you should get ready to get off the bus?").
                                                        setPositiveButton("Yes, please", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Passes the route, vehicle id and last location id
                                                                // as strings so the get-off screen can follow this
                                                                // bus.
                                                                startActivity(CheckinGetoffActivity.intent(
                                                                        CheckinActivity.this,
                                                                        String.valueOf(bus.getRouteId()),
                                                                        String.valueOf(bus.getVehicleId()),
                                                                        String.valueOf(bus.getLastLocId())));

                                                                // Closes the check-in screen so going back skips it.
                                                                CheckinActivity.this.finish();
                                                            }
                                                        }).
                                                        setNegativeButton("No", null).
                                                        create().show();

                                                Answers.getInstance().logCustom(new CustomEvent("CheckinAdded").
                                                        putCustomAttribute("route", bus.getRouteId()));
                                            }
                                            else {
                                                LOG.e("Error saving checkin", e);

                                                // Shows a retry hint on the tapped row's view.
                                                if(v != null) {
                                                    Snackbar.make(v,
                                                            "Sorry but something went wrong with your checkin... maybe trying again?",
                                                            Snackbar.LENGTH_LONG).setAction("OK", null).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            }).
                            setNegativeButton("No", null).
                            create();
                    ad.show();
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            final ImageView icon;
            final TextView line;
            final TextView distance;

            public ViewHolder(View v) {

                super(v);
                // The item layout must contain these three ids; they are looked up once per
                // holder, not on every bind.
                icon = v.findViewById(R.id.aci_icon);
                line = v.findViewById(R.id.aci_line);
                distance = v.findViewById(R.id.aci_distance);
            }
        }
    }
}
