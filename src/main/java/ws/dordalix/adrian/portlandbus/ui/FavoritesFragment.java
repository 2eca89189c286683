/*
 * Shows a list of favorite stops with their next arrivals, plus optional cards for nearby stops, a
 * Twitter list timeline and cards fetched from a server. onCreateView builds a FavoritesAdapter,
 * adds extra cards according to Prefs, and wraps the adapter for long-press drag-and-drop unless
 * sorting by location is on. onStart registers the fragment with PortlandBusApplication, loads
 * times at once, repeats that every minute and may listen for location; onStop undoes all three.
 * Network callbacks write into the shared arrivals map or the adapter and post an UpdateUIEvent,
 * whose handler copies that data into the adapter and redraws the list.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.AddFavoriteEvent;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.events.HideFABEvent;
import ws.dordalix.adrian.portlandbus.events.RemoveFavoriteEvent;
import ws.dordalix.adrian.portlandbus.events.ShowFABEvent;
import ws.dordalix.adrian.portlandbus.events.UndoFavoriteEvent;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.FavoriteCard;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.requests.CardsRequest;
import ws.dordalix.adrian.portlandbus.requests.StopArrivalsRequest;
import ws.dordalix.adrian.portlandbus.ui.adapters.FavoritesAdapter;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.LocationManager;
import ws.dordalix.adrian.portlandbus.utils.Prefs;
import ws.dordalix.adrian.portlandbus.utils.Utils;
import ws.dordalix.adrian.portlandbus.utils.ViewUtils;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;
import ws.dordalix.adrian.portlandbus.utils.views.FixedRecyclerView;
import ws.dordalix.adrian.portlandbus.utils.views.colorpicker.ColorPickerDialog;
import ws.dordalix.adrian.portlandbus.utils.views.colorpicker.ColorPickerSwatch;

/**
 * Implements LocationManager.Listener so that onLocationChanged receives fixes while the fragment
 * is added as a listener, identified by the tag from getLocationTag.
 */
public class FavoritesFragment extends Fragment
        implements LocationManager.Listener {

    private static final Logger LOG = Logger.forTag("FavoritesFragment").andFeature(Logger.Feature.UI);

    SwipeRefreshLayout refreshLayout;
    FixedRecyclerView recyclerView;
    FavoritesAdapter adapter;

    /**
     * Favorites as last loaded; reloaded in onCreateView and on every updateTimes, so it reflects
     * saves made elsewhere only after the next refresh.
     */
    List<Favorite> favs;

    /**
     * Posts refreshRunnable on the thread that created the fragment; stopRefreshing clears
     * everything queued on it.
     */
    Handler refreshHandler = new Handler();

    /**
     * Stays null when sorting by location is on, which is why onPause checks it before cancelling
     * a drag.
     */
    RecyclerViewDragDropManager dragDropManager;

    /**
     * Either the plain adapter or the drag-and-drop wrapper around it, whichever was set on the
     * RecyclerView; onDestroyView releases it.
     */
    RecyclerView.Adapter wrappedAdapter;

    CardsRequest cardsRequest;
    /**
     * Arrivals keyed by stop id, cleared at the start of each updateTimes and filled by several
     * request callbacks, then handed to the adapter on each UI update.
     */
    Map<String, List<StopArrival>> arrivals = new ConcurrentHashMap<>();
    /**
     * Arrival requests still in flight, kept so a new refresh or onDestroyView can cancel them.
     */
    List<StopArrivalsRequest> requests = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        this.favs = Favorite.load();

        // initialize views (UI)
        refreshLayout = ((SwipeRefreshLayout) v.findViewById(R.id.ff_refresh_layout));
        recyclerView = (FixedRecyclerView) v.findViewById(R.id.ff_favorites);

        // initialize data (Adapter)
        adapter = new FavoritesAdapter((MainActivity) getActivity());

        // With no favorites, a placeholder card is shown and the nearby-stops card below is added
        // whatever the preference says.
        if (favs.isEmpty()) {
            adapter.addCard(FavoriteCard.noFavoritesCard());
        }

        if (favs.isEmpty() || Prefs.isNearbyStopsOnHomeScreenEnabled()) {
            adapter.addCard(FavoriteCard.nearbyStopsCard("Acquiring your location..."));
        }

        if (Prefs.isTrimetTwitterOnHomeScreenEnabled()) {
            adapter.addCard(FavoriteCard.trimetTwitter());
        }

        // wrap with required Adapter for dragging
        if (Prefs.isSortingByLocationEnabled()) {
            wrappedAdapter = adapter;
        } else {
            dragDropManager = new RecyclerViewDragDropManager();
            dragDropManager.setDraggingItemShadowDrawable(
                    (NinePatchDrawable) getResources()
                            .getDrawable(R.drawable.material_shadow_z3));
            dragDropManager.setInitiateOnLongPress(true);

            // The wrapped adapter, not the original, must be the one given to the RecyclerView for
            // drags to work.
            wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
        }

        // connect views to data
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(new RefactoredDefaultItemAnimator());
        // Same condition as above, so dragDropManager is non-null here.
        if (!Prefs.isSortingByLocationEnabled()) {
            recyclerView.setDragDropManager(dragDropManager);
            dragDropManager.attachRecyclerView(recyclerView);
        }

        // hide/show FAB according to scroll position
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the list scrolled toward later items, so the FAB hides;
                // scrolling back shows it, and dy of zero changes nothing.
                if (dy > 0) HideFABEvent.hide().post();
                else if (dy < 0) ShowFABEvent.show().post();
            }
        });

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.pbp_accent_color),
                getResources().getColor(R.color.pbp_primary_color));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateTimes();
                Answers.getInstance().logCustom(new CustomEvent("RefreshTimes")
                        .putCustomAttribute("favs", favs != null ? favs.size() : 0));
            }
        });

        return v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The stop id comes from the adapter's record of which item opened the context menu; a
        // missing favorite leaves the item to the default handling.
        final Favorite fav = Favorite.load(this.adapter.getSelectedStopId());
        if (fav == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.favcontext_notifications: {
                startActivity(NotificationsActivity.intent(recyclerView.getContext(), fav.getStopId()));
                break;
            }
            case R.id.favcontext_edit: {
                AddFavoriteDialogFragment addFavFragment = AddFavoriteDialogFragment
                        .newInstance(fav.getStopId(), fav.getOriginalName(),
                                fav.getOriginalLines());
                addFavFragment.show(getChildFragmentManager(), "addFavoriteDialog");
                break;
            }
            case R.id.favcontext_edit_color: {
                final ColorPickerDialog colorPickerDialog = new ColorPickerDialog();

                // copy the stop colors from resources
                int[] colors = new int[getResources().getIntArray(R.array.stop_colors).length];
                for (int i = 0; i < getResources().getIntArray(R.array.stop_colors).length; i++) {
                    colors[i] = getResources().getIntArray(R.array.stop_colors)[i];
                }
                colorPickerDialog.initialize(R.string.select_color, colors,
                        fav.getColor() != null ? Color.parseColor(fav.getColor()) : 0, 4, 2);
                colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Stores the color as hex text, saves the favorite and posts an update so
                        // the adapter redraws with the new color.
                        fav.setColor(Utils.colorToHex(color));
                        fav.save();
                        UpdateUIEvent.update().post();
                    }
                });
                if (getActivity() != null) {
                    colorPickerDialog.show(getActivity().getSupportFragmentManager(), "colorpicker");
                }
                break;
            }
            case R.id.favcontext_remove: {
                new AlertDialog.Builder(recyclerView.getContext())
                        .setTitle("Remove your favorite")
                        .setMessage("Are you sure?")
                        .setPositiveButton("Yes, remove it!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal happens in whichever RemoveFavoriteEvent receiver
                                // handles the event; this fragment's own handler only shows a
                                // message and refreshes the list.
                                RemoveFavoriteEvent.fav(fav).post();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        PortlandBusApplication.register(this);

        // Times load immediately; startRefreshing then schedules the next load one minute later.
        updateTimes();
        startRefreshing();

        // Location is needed to sort favorites, and to fill the nearby-stops card when it is
        // shown.
        if (Prefs.isSortingByLocationEnabled() || favs.isEmpty() || Prefs.isNearbyStopsOnHomeScreenEnabled()) {
            LocationManager.shared().addLocationListener(this);
        }
    }

    private void startRefreshing() {
        // Clearing first keeps at most one pending refresh, so calling onStart twice does not
        // double the refresh rate.
        stopRefreshing();
        // 60000 ms is one minute.
        refreshHandler.postDelayed(refreshRunnable, 60000l);
    }

    private void stopRefreshing() {
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reschedules itself after each run, so updates repeat every minute until stopRefreshing
     * removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // refresh times
            updateTimes();

            // and do it again in a minute...
            refreshHandler.postDelayed(refreshRunnable, 60000l);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // A drag in progress is cancelled when the fragment pauses.
        if (dragDropManager != null) dragDropManager.cancelDrag();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopRefreshing();
        // Location updates stop with the screen, whatever the sorting; onStart asks for them again.
        LocationManager.shared().removeLocationListener(this);

        PortlandBusApplication.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel any outstanding requests
        for (StopArrivalsRequest request : requests) {
            request.cancel();
        }
        requests.clear();

        if (recyclerView != null) {
            // Detaching the adapter before releasing the wrapper lets the RecyclerView stop
            // observing it.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        if (adapter != null) {
            // drop the adapter's reference to the activity
            adapter.setActivity(null);
            adapter = null;
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (adapter != null) {
            // A fix counts as more accurate when it is the first one or its accuracy radius is
            // smaller than the current one's, e.g. 40 beats 120.
            boolean moreAccurate = adapter.getCurrentLocation() == null ||
                    location.getAccuracy() < adapter.getCurrentLocation().getAccuracy();
            // The location is stored even when it is less accurate, so the card and staleness
            // check always use the latest fix.
            adapter.setCurrentLocation(location);

            // Re-sorting only on better fixes avoids reordering the list on every update.
            if (Prefs.isSortingByLocationEnabled() && moreAccurate) {
                UpdateUIEvent.update().post(); // re-order by location...
            }

            // look up the nearest stops
            if (favs.isEmpty() || Prefs.isNearbyStopsOnHomeScreenEnabled()) {
                Stop.nearby(location, 500.0, new Callback<List<Stop>>() {
                    @Override
                    public void onFailure(Exception e) {
                        LOG.e("Error getting nearby stops", e);
                        UpdateUIEvent.update().post();
                    }

                    @Override
                    public void onResponse(List<Stop> stops) {
                        // Keeps at most the first five stops: eight results give subList(0, 5),
                        // three give subList(0, 3).
                        adapter.setNearbyStops(stops.subList(0, Math.min(5, stops.size())));
                        UpdateUIEvent.update().post();
                    }
                });
            }
        }

        // Once a fix is accurate to under 150 metres, location updates stop. They are also
        // removed in onStop.
        if (location.hasAccuracy() && location.getAccuracy() < 150) {
            LocationManager.shared().removeLocationListener(this);
        }
    }

    @Override
    public String getLocationTag() {
        // Fixed tag under which LocationManager knows this listener.
        return "FavoritesFragment";
    }

    private void updateTimes() {

        // Shows the spinner; the UpdateUIEvent handler turns it off, or the empty-favorites branch
        // below does.
        refreshLayout.setRefreshing(true);

        // if it has been a while (2 min) since we've updated the current location, update location
        if (adapter != null &&
                adapter.getCurrentLocation() != null &&
                adapter.getCurrentLocation().getTime() + 2 * 60 * 1000 < System.currentTimeMillis()) {
            LocationManager.shared().addLocationListener(this);
        }

        // trimet twitter card
        if (Prefs.isTrimetTwitterOnHomeScreenEnabled()) {
            // Reads the "portlandbus" list owned by "trimet", up to ten tweets per request.
            TwitterListTimeline timeline = new TwitterListTimeline.Builder()
                    .slugWithOwnerScreenName("trimet", "portlandbus")
                    .maxItemsPerRequest(10)
                    .build();
            timeline.next(null, new com.twitter.sdk.android.core.Callback<TimelineResult<Tweet>>() {
                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    // The adapter is null once the view is destroyed, so a late response is
                    // dropped.
                    if (adapter != null) {
                        adapter.setTrimetTweets(result.data.items);
                        UpdateUIEvent.update().post();
                    }
                }

                @Override
                public void failure(TwitterException e) {
                    LOG.e("Error reading tweets...");
                }
            });
        }

        // fetch favorites
        favs = Favorite.load();
        arrivals.clear();

        // With no favorites there are no times to fetch, so the spinner stops here rather than
        // waiting for an update event.
        if (favs.isEmpty()) {
            refreshLayout.setRefreshing(false);
        } else {
            // cancel any requests still retrieving times
            for (StopArrivalsRequest request : requests) {
                request.cancel();
            }
            requests.clear();

            // make stops list for request
            Set<String> stopsIdsSet = new HashSet<>();
            // A set removes duplicates, so two favorites at the same stop request that stop once.
            for (Favorite fav : favs) {
                stopsIdsSet.add(fav.getStopId());
            }
            final List<String> stopsIds = new ArrayList<>(stopsIdsSet);
            int NUM_STOPS_PER_REQUEST = 10;
            // Ceiling division of stops into batches of ten: 23 stops give (23 + 9) / 10 = 3
            // requests, covering indexes 0-10, 10-20 and 20-23.
            int totalRequests = (stopsIds.size() + (NUM_STOPS_PER_REQUEST - 1)) / NUM_STOPS_PER_REQUEST;

            for (int i = 0; i < totalRequests; i++) {
                int splitTo = (i + 1) * NUM_STOPS_PER_REQUEST;
                // The last batch is cut at the list size, so it may hold fewer than ten ids.
                if (splitTo > stopsIds.size()) splitTo = stopsIds.size();
                String[] stopsArray = stopsIds.subList(i * NUM_STOPS_PER_REQUEST, splitTo)
                        .toArray(new String[0]);

                StopArrivalsRequest request = StopArrival.forStops(stopsArray, new Callback<List<StopArrival>>() {
                    @Override
                    public void onFailure(Exception e) {
                        LOG.e("Error retrieving times...", e);
                        UpdateUIEvent.update().post();
                    }

                    @Override
                    public void onResponse(List<StopArrival> arrs) {

                        // build arrivals list
                        for (StopArrival arrival : arrs) {
                            // Starts a list the first time a stop id is seen, then appends each
                            // arrival to its stop's list.
                            if (arrivals.get(arrival.getStopId()) == null) {
                                arrivals.put(arrival.getStopId(), new ArrayList<StopArrival>());
                            }
                            arrivals.get(arrival.getStopId()).add(arrival);
                        }
                        UpdateUIEvent.update().post();

                        // Save off the arrival lines once all stops have answered and
                        // they haven't been saved for more than a day.
                        if (arrivals.size() == stopsIds.size() &&
                                System.currentTimeMillis() > Prefs.getLastTimeFavsLinesUpdated() + 86400000L) {

                            // get the lines for arriving vehicles at this stop...
                            for (Favorite fav : favs) {
                                // Route ids are collected into a set, so each line is stored once;
                                // a stop with no arrivals gives an empty array.
                                Set<String> favLines = new HashSet<>();
                                if (arrivals.get(fav.getStopId()) != null) {
                                    for (StopArrival arrival : arrivals.get(fav.getStopId())) {
                                        favLines.add(arrival.getRouteId());
                                    }
                                }
                                fav.setOriginalLines(favLines.toArray(new String[0]));
                                fav.save();
                            }

                            // Records the save time so the next line update waits another day.
                            Prefs.setLastTimeFavsLinesUpdated();
                        }
                    }
                });
                requests.add(request);
            }
        }

        // always pull the cards
        if (cardsRequest != null) cardsRequest.cancel();
        cardsRequest = FavoriteCard.get(new Callback<List<FavoriteCard>>() {
            @Override
            public void onFailure(Exception e) {
                LOG.e("Error retrieving cards", e);

                // update UI anyway to stop the refreshing indicator
                UpdateUIEvent.update().post();
            }

            @Override
            public void onResponse(List<FavoriteCard> cards) {
                // An empty or null list posts nothing, so the spinner is left to the other update
                // events.
                if (cards != null && !cards.isEmpty()) {
                    // only take the first card
                    UpdateUIEvent.update(cards.subList(0, 1)).post();
                }
            }
        });
    }

    public void onEventMainThread(UpdateUIEvent ev) {
        // Every update stops the spinner, including those posted from failures.
        refreshLayout.setRefreshing(false);
        if (adapter != null) {
            // Card updates only add cards; other updates reload favorites and replace the arrivals
            // before redrawing.
            if (ev.cards != null) {
                adapter.addAllCards(ev.cards);
            } else {
                adapter.refreshFavs();
                adapter.setArrivals(arrivals);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AddFavoriteEvent ev) {
        // Shows a saved-favorite message on the list view, then refreshes the list through the
        // normal update path.
        ViewUtils.saveFavoriteMessage(recyclerView, ev.getFavorite());
        // refresh
        UpdateUIEvent.update().post();
    }

    public void onEventMainThread(RemoveFavoriteEvent ev) {
        ViewUtils.removeFavoriteMessage(recyclerView, ev.getFavorite());
        // Reloads favorites straight away rather than posting an update, so arrivals are left as
        // they are.
        adapter.refreshFavs();
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(UndoFavoriteEvent ev) {
        // Undo only needs the list redrawn from the stored favorites.
        UpdateUIEvent.update().post();
    }

    /**
     * Used to signal that the UI should be updated.
     */
    private static class UpdateUIEvent extends BaseEvent {
        /**
         * Non-null only for events built with update(cards); the handler uses that to choose
         * between adding cards and refreshing favorites.
         */
        List<FavoriteCard> cards;

        static UpdateUIEvent update() {
            return new UpdateUIEvent();
        }

        static UpdateUIEvent update(List<FavoriteCard> cards) {
            // Builds an event carrying cards, which the handler adds to the adapter instead of
            // refreshing favorites.
            UpdateUIEvent ev = new UpdateUIEvent();
            ev.cards = cards;
            return ev;
        }
    }
}
