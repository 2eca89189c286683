/*
 * Lets the rider pick the stop where they will get off and sets a getting-off alarm for it. The
 * launching screen builds the intent with route, vehicle and last-stop ids, and onCreate reads
 * them back into fields. Each onStart requests the route's stops grouped by direction, keeps only
 * those after the last stop in its direction, and posts them in an UpdateViewEvent that
 * onEventMainThread hands to the adapter. Tapping a row calls AlarmsManager with the route,
 * vehicle and chosen stop, shows a confirmation dialog and closes the activity when it is
 * acknowledged.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.requests.StopsRequest;
import ws.dordalix.adrian.portlandbus.services.AlarmsManager;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Dialogs;

public class CheckinGetoffActivity extends BaseActivity {

    /**
     * Extra keys shared by intent() and onCreate; both sides must use the same constant or the ids
     * arrive as null.
     */
    private static final String ROUTE_ID = "ROUTE_ID";
    private static final String VEHICLE_ID = "VEHICLE_ID";
    private static final String LAST_STOP_ID = "LAST_STOP_ID";
    RecyclerView recyclerView;
    StopsAdapter adapter;
    /**
     * Set once in onCreate from the launch extras; getStringExtra gives null for any extra that
     * was not supplied.
     */
    String routeId, vehicleId, lastStopId;
    /**
     * The pending stops request, kept so it can be cancelled before a new one starts in onStart
     * and when the activity is destroyed.
     */
    StopsRequest request;

    public static Intent intent(Context context, String routeId, String vehicleId, String lastStopId) {
        Intent intent = new Intent(context, CheckinGetoffActivity.class);
        intent.putExtra(ROUTE_ID, routeId);
        intent.putExtra(VEHICLE_ID, vehicleId);
        intent.putExtra(LAST_STOP_ID, lastStopId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkingetoff);
        Toolbar toolbar = (Toolbar) findViewById(R.id.acgo_toolbar);
        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar; the up arrow this enables is handled by the home
        // case in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("What's your destination?");

        recyclerView = (RecyclerView) findViewById(R.id.acgo_stops);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StopsAdapter(this);
        recyclerView.setAdapter(adapter);

        routeId = getIntent().getStringExtra(ROUTE_ID);
        vehicleId = getIntent().getStringExtra(VEHICLE_ID);
        lastStopId = getIntent().getStringExtra(LAST_STOP_ID);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs again each time the activity comes back to the foreground, so an earlier
        // request still in flight is cancelled before it is replaced.
        if (request != null)
            request.cancel();

        // String.valueOf turns a null routeId into the text "null" rather than passing null on.
        request = Stop.getForRoute(String.valueOf(routeId), new Callback<List<Stop.Direction>>() {
            @Override
            public void onFailure(Exception error) {
                // Failures are only logged; the list keeps whatever it showed before, which is
                // empty on the first load.
                LOG.e("Error retrieving route", error);
            }

            @Override
            public void onResponse(List<Stop.Direction> dirs) {
                // Collect the stops that come after the last stop in its direction
                List<Stop> stopsFromLast = new ArrayList<>();
                // Example: directions A = [1, 2, 3] and B = [4, 5] with last stop 2 give [3]. If
                // the last stop ends its direction, or no direction contains it, the result is
                // empty. A null lastStopId never matches.
                boolean found = false;
                for (Stop.Direction dir : dirs) {
                    for (Stop stop : dir.stops) {
                        if (found)
                            stopsFromLast.add(stop);
                        else if (stop.getId().equals(lastStopId))
                            found = true;
                    }
                    // Stops once the direction holding the last stop is done, so stops of the
                    // other direction are never added.
                    if (found)
                        break;
                }
                UpdateViewEvent.stops(stopsFromLast).post();
            }
        });

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("CheckinGetoff"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (request != null) {
            request.cancel();
        }
        request = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Replaces the whole list and redraws every row; no diffing is done.
     */
    public void onEventMainThread(UpdateViewEvent ev) {
        adapter.setStops(ev.stops);
        adapter.notifyDataSetChanged();
    }

    /**
     * Carries the filtered stops from the request callback to onEventMainThread; the private
     * constructor leaves stops() as the only way to build one.
     */
    public static class UpdateViewEvent extends BaseEvent {
        List<Stop> stops;

        private UpdateViewEvent() {

        }

        public static UpdateViewEvent stops(List<Stop> stops) {
            UpdateViewEvent ev = new UpdateViewEvent();
            ev.stops = stops;
            return ev;
        }
    }

    /**
     * A non-static inner class, so row clicks can read routeId and vehicleId and call the
     * activity's finish().
     */
    public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {
        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();
        private List<Stop> stops = new ArrayList<>();

        public StopsAdapter(Context context) {
            // Resolves the theme's selectableItemBackground to a resource id once;
            // onCreateViewHolder applies it to every row so rows show touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        /**
         * Keeps the given list itself; the caller has to call notifyDataSetChanged afterwards.
         */
        public void setStops(List<Stop> stops) {
            this.stops = stops;
        }

        @Override
        public int getItemCount() {
            return stops.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_checkingetoff_item, parent, false);
            v.setBackgroundResource(mBackground);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Stop stop = stops.get(position);
            // The listener is set on every bind, so a recycled row always acts on the stop it now
            // shows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alarm is set as soon as the row is tapped, before the dialog is
                    // answered. Only the positive callback closes the activity; the negative
                    // callback does nothing.
                    AlarmsManager.shared().setGettingOffAlarm(routeId, vehicleId, stop.getId());
                    Dialogs.message(v.getContext(),
                            "Nice!", "You should soon get a new notification with the estimated arrival time. "
                                    + "I'll keep updating that time until you get there or you decide to cancel.",
                            "Ok", null, new Dialogs.Callback() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    // Records the chosen stop id for analytics once the dialog is showing.
                    Answers.getInstance().logCustom(new CustomEvent("CheckinGetOffAdded").putCustomAttribute("stopId", stop.getId()));
                }
            });
            holder.stopName.setText(stop.getDesc());
            // Shows the id with a leading "#", so stop 1234 reads "#1234".
            holder.stopId.setText("#" + stop.getId());
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final View container;
            final TextView stopName;
            final TextView stopId;

            public ViewHolder(View v) {
                super(v);
                container = v;
                stopName = (TextView) v.findViewById(R.id.acgoi_stop_name);
                stopId = (TextView) v.findViewById(R.id.acgoi_stop_id);
            }
        }
    }
}
