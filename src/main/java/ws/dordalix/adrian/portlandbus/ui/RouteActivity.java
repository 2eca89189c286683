/*
 * Shows one route: its map picture, title, alerts, stats and the stops in each direction, listed
 * in an expandable RecyclerView. onStart starts four separate loads, and each one posts an
 * UpdateViewEvent holding only its own result. onEventMainThread applies whatever fields are set
 * and refreshes the adapter, so the results can arrive in any order. The expandable item manager
 * wraps DirectionsAdapter; its state is saved in onSaveInstanceState and restored in onCreate.
 * onDestroy cancels the stops request and the route query and releases the manager and the wrapped
 * adapter.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.parse.ParseQuery;

import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.models.Alert;
import ws.dordalix.adrian.portlandbus.models.Route;
import ws.dordalix.adrian.portlandbus.models.RouteCard;
import ws.dordalix.adrian.portlandbus.models.Stat;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.requests.StopsRequest;
import ws.dordalix.adrian.portlandbus.ui.adapters.DirectionsAdapter;
import ws.dordalix.adrian.portlandbus.utils.Callback;

public class RouteActivity extends BaseActivity {


    private static final String ROUTE_ID = "ROUTE_ID";
    private static final String ROUTE_NAME = "ROUTE_NAME";
    private static final String ROUTE_NUMBER = "ROUTE_NUMBER";
    /**
     * Bundle key for the expandable item manager's saved state, so groups open before a recreation
     * stay open afterwards.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";

    String routeId;
    DirectionsAdapter adapter;
    TextView routeNumber;
    CollapsingToolbarLayout collapsingToolbar;
    ImageView mapImage;
    FloatingActionButton detailedMap;
    RecyclerViewExpandableItemManager recyclerViewExpandableItemManager;
    RecyclerView recyclerView;
    RecyclerView.Adapter wrappedAdapter;
    StopsRequest request;
    ParseQuery parseRequest;

    /**
     * Builds the intent for this screen; the route name is shown as the title until the loaded
     * route replaces it.
     */
    public static Intent intent(Context context, String routeId, String routeName, String routeNumber) {

        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra(ROUTE_ID, routeId);
        intent.putExtra(ROUTE_NAME, routeName);
        intent.putExtra(ROUTE_NUMBER, routeNumber);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);


        routeId = getIntent().getStringExtra(ROUTE_ID);
        routeNumber = (TextView) findViewById(R.id.ar_route_number);
        routeNumber.setText(getIntent().getStringExtra(ROUTE_NUMBER));
        mapImage = (ImageView) findViewById(R.id.ar_map);
        detailedMap = (FloatingActionButton) findViewById(R.id.ar_detailed_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.ar_collapsing_toolbar);
        collapsingToolbar.setTitle(getIntent().getStringExtra(ROUTE_NAME));

        recyclerView = (RecyclerView) findViewById(R.id.ar_stops);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DirectionsAdapter(recyclerView.getContext());
        adapter.setRouteId(routeId);

        // On a first launch there is no saved state and the manager starts from null; after a
        // recreation it gets back what onSaveInstanceState stored.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        recyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        // The RecyclerView is given the wrapper, not DirectionsAdapter itself; attachRecyclerView
        // comes after setAdapter.
        wrappedAdapter = recyclerViewExpandableItemManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setHasFixedSize(false);
        recyclerViewExpandableItemManager.attachRecyclerView(recyclerView);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (recyclerViewExpandableItemManager != null) {
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, recyclerViewExpandableItemManager.getSavedState());
        }

    }


    @Override
    protected void onStart() {

        super.onStart();

        // Only this query and the stops request below are kept in fields; those two are the ones
        // onDestroy cancels.
        parseRequest = Route.get(routeId, new Callback<Route>() {

            @Override
            public void onFailure(Exception e) {
                LOG.e("Error retrieving route", e);
            }

            @Override
            public void onResponse(Route route) {

                UpdateViewEvent.updateRoute(route).post();
            }
        });

        // Failures here and in the other loads are only logged, so that part of the screen keeps
        // its old or empty state.
        Stat.getForRoute(routeId, new Callback<Stat>() {
            @Override
            public void onFailure(Exception e) {
                LOG.e("Error retrieving stats", e);
            }

            @Override
            public void onResponse(Stat stat) {
                UpdateViewEvent.updateStat(stat).post();
            }
        });


        Alert.getForRoute(routeId, new Callback<List<Alert>>() {
            @Override
            public void onFailure(Exception e) {
                LOG.e("Error retrieving alerts", e);
            }

            @Override
            public void onResponse(List<Alert> alerts) {
                UpdateViewEvent.updateAlerts(alerts).post();
            }
        });

        request = Stop.getForRoute(routeId, new Callback<List<Stop.Direction>>() {
            @Override
            public void onFailure(Exception e) {
                LOG.e("Ooops", e);
            }

            @Override
            public void onResponse(List<Stop.Direction> dirs) {

                UpdateViewEvent.updateDirs(dirs).post();
            }
        });

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Route").putContentId("Route " + routeId));
    }

    /**
     * Applies only the non-null fields of the event, then refreshes the whole adapter. An alerts
     * or stats result that RouteCard cannot turn into a card becomes a "No alerts" or "No info
     * available" card, so the card is always replaced.
     */
    public void onEventMainThread(final UpdateViewEvent ev) {

        if (ev.dirs != null) {
            adapter.setDirections(ev.dirs);
        }

        if (ev.alerts != null) {
            RouteCard card = RouteCard.fromAlerts(ev.alerts);
            if (card == null) { card = new RouteCard(RouteCard.Type.ALERTS, "No alerts"); }
            adapter.setAlertsCard(card);
        }

        if (ev.stat != null) {
            RouteCard card = RouteCard.fromStat(ev.stat);
            if (card == null) { card = new RouteCard(RouteCard.Type.INFO, "No info available"); }
            adapter.setInfoCard(card);
        }


        if (ev.route != null) {

            Glide.with(mapImage.getContext()).load(ev.route.getMapSimpleUrl()).fitCenter().into(mapImage);
            collapsingToolbar.setTitle(ev.route.getDesc());

            // The listener captures this event, so the detailed map button opens the PDF map URL
            // of the last route received.
            detailedMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    detailedMap.getContext().startActivity(PDFViewerActivity.intent(detailedMap.getContext(), ev.route.getMapUrl()));
                }
            });
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Each factory fills exactly one field and leaves the others null, which is how
     * onEventMainThread tells which load finished. The route is set after construction because the
     * constructor takes no route.
     */
    private static class UpdateViewEvent extends BaseEvent {

        public Route route;
        public List<Stop.Direction> dirs;
        public List<Alert> alerts;
        public Stat stat;

        private UpdateViewEvent(List<Stop.Direction> dirs, List<Alert> alerts, Stat stat) {

            this.dirs = dirs;
            this.alerts = alerts;
            this.stat = stat;
        }

        public static UpdateViewEvent updateDirs(List<Stop.Direction> dirs) {

           return new UpdateViewEvent(dirs, null, null);
        }

        public static UpdateViewEvent updateAlerts(List<Alert> alerts) {

            return new UpdateViewEvent(null, alerts, null);
        }

        public static UpdateViewEvent updateStat(Stat stat) {

            return new UpdateViewEvent(null, null, stat);
        }

        public static UpdateViewEvent updateRoute(Route route) {

            UpdateViewEvent ev = new UpdateViewEvent(null, null, null);
            ev.route = route;
            return ev;
        }
    }

    /**
     * Only the Up button is handled here; it closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the kept requests, then releases the expandable manager, removes the item animator
     * and the adapter from the view, and releases the whole wrapper chain, nulling each field
     * after it is released.
     */
    @Override
    protected void onDestroy() {

        if (request != null) {
            request.cancel();
        }

        if (recyclerViewExpandableItemManager != null) {
            recyclerViewExpandableItemManager.release();
            recyclerViewExpandableItemManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;

        if (parseRequest != null) {

            parseRequest.cancel();
            parseRequest = null;
        }

        super.onDestroy();
    }
}
