/*
 * Builds the Favorites tab's rows for a RecyclerView with drag and drop. Card rows from cards come
 * first and favorite rows from favs follow, so every favorite position is offset by cards.size().
 * The owner feeds in nearby stops, tweets, arrivals and the location through setters; none of them
 * notifies, so each takes effect on the next bind. A favorite row shows its name and colour, and
 * for each line up to three coloured arrival times. Tapping the row opens the stop, a long press
 * records the stop for the context menu, and dragging reorders the favorites and saves the new
 * place through Favorite.moveTo.
 */
package ws.dordalix.adrian.portlandbus.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.FavoriteCard;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.ui.AlertsDialogFragment;
import ws.dordalix.adrian.portlandbus.ui.MainActivity;
import ws.dordalix.adrian.portlandbus.ui.StopActivity;
import ws.dordalix.adrian.portlandbus.utils.Dates;
import ws.dordalix.adrian.portlandbus.utils.GeoLocation;
import ws.dordalix.adrian.portlandbus.utils.Prefs;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.ViewUtils;

/**
 * Rows of the Favorites tab: the cards first, then the favorites. Only favorites can be dragged,
 * and only among themselves.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder>
        implements DraggableItemAdapter<FavoritesAdapter.ViewHolder> {

    /**
     * View types are decided by position: any position below cards.size() is a card.
     */
    private static final int TYPE_CARD = 0;
    private static final int TYPE_FAVORITE = 1;

    /**
     * Arrival times shown per line of a favorite.
     */
    private static final int MAX_TIMES_PER_LINE = 3;

    /**
     * Stable ids of cards start here, above every favorite id (a stop id hash taken as unsigned
     * 32 bits), so the two never clash.
     */
    private static final long CARD_IDS_BASE = 1L << 40;

    /**
     * Null once the view is gone; a tap on a line row then does nothing.
     */
    private MainActivity activity;
    /**
     * Dismissing a card removes it from this list; addCard skips a card the list already contains.
     */
    private final List<FavoriteCard> cards = new ArrayList<>();
    /**
     * Replaced as a whole by refreshFavs, and reordered in place by onMoveItem.
     */
    private List<Favorite> favs = new ArrayList<>();
    /**
     * Maps a stop id to its arrivals. It may be set to null, and times() checks for that.
     */
    private Map<String, List<StopArrival>> arrivals = new HashMap<>();
    /**
     * Null until the first result, so the nearby card keeps its "acquiring" text until then.
     */
    private List<Stop> nearbyStops;
    /**
     * Null until the first tweets arrive; the Twitter card shows its loading text until then.
     */
    private List<Tweet> trimetTweets;
    /**
     * Null until a fix arrives; it drives the order of the nearby stops, the location sort in
     * refreshFavs and the distance in stopInfo.
     */
    private Location currentLocation;
    /**
     * Written when a favorite's context menu is created, and read afterwards through
     * getSelectedStopId.
     */
    private String selectedStopId;

    public FavoritesAdapter(MainActivity activity) {
        this.activity = activity;
        // The drag and drop wrapper needs stable ids.
        setHasStableIds(true);
        // The favorites are loaded now, so the first layout already counts them; the location is
        // still null at this point.
        refreshFavs();
    }

    /**
     * The activity opens the alerts dialog; null drops the reference when the view goes away.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A card already shown (same id) is not added again.
     */
    public void addCard(FavoriteCard card) {
        if (!cards.contains(card)) {
            cards.add(card);
        }
    }

    public void addAllCards(List<FavoriteCard> cards) {
        for (FavoriteCard card : cards) {
            addCard(card);
        }
    }

    /**
     * Shown nearest first when the location is known.
     */
    public void setNearbyStops(List<Stop> stops) {
        // The caller's list is copied, so only the copy gets sorted.
        List<Stop> sorted = new ArrayList<>(stops);
        if (currentLocation != null) {
            final LatLng here = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            Collections.sort(sorted, new Comparator<Stop>() {
                @Override
                public int compare(Stop lhs, Stop rhs) {
                    // Float.compare on the distances puts a stop at distance 120 before one at
                    // 300.
                    return Float.compare(GeoLocation.distFrom(here, lhs.getLatLng()),
                            GeoLocation.distFrom(here, rhs.getLatLng()));
                }
            });
        }
        // Once this is non-null, even if empty, the nearby card stops showing its initial text.
        this.nearbyStops = sorted;
    }

    public void setTrimetTweets(List<Tweet> tweets) {
        this.trimetTweets = tweets;
    }

    /**
     * Arrivals by stop id. The map is kept, not copied, so later answers show on the next bind.
     */
    public void setArrivals(Map<String, List<StopArrival>> arrivals) {
        this.arrivals = arrivals;
    }

    /**
     * Reloads the favorites, nearest first when sorting by location is on, else in the order the
     * user left them. Once there is a favorite the no-favorites card goes.
     */
    public void refreshFavs() {
        // The preference is read on every refresh, so the location should be set before calling
        // this for the location order to use the latest fix.
        favs = Prefs.isSortingByLocationEnabled() ? Favorite.load(currentLocation) : Favorite.load();
        if (!favs.isEmpty()) {
            // The no-favorites card is only taken away here, never added back.
            cards.remove(FavoriteCard.noFavoritesCard());
        }
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Stop id of the favorite whose context menu was opened last.
     */
    public String getSelectedStopId() {
        return selectedStopId;
    }

    @Override
    public int getItemCount() {
        return cards.size() + favs.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < cards.size() ? TYPE_CARD : TYPE_FAVORITE;
    }

    @Override
    public long getItemId(int position) {
        if (position < cards.size()) {
            // A card with id 3 gets 2^40 + 3, which is above the largest favorite id of 2^32 − 1.
            return CARD_IDS_BASE + cards.get(position).getId();
        }
        // The mask keeps a negative hash in the unsigned range; a hash of -1, for example, becomes
        // 4294967295.
        return favs.get(position - cards.size()).getStopId().hashCode() & 0xFFFFFFFFL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_CARD) {
            return new CardViewHolder(inflater.inflate(R.layout.fragment_favorites_card, parent, false));
        }
        return new FavoriteViewHolder(inflater.inflate(R.layout.fragment_favorites_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder's class follows getItemViewType, so it matches the list that the position
        // indexes.
        if (holder instanceof CardViewHolder) {
            bindCard((CardViewHolder) holder, cards.get(position));
        } else {
            bindFavorite((FavoriteViewHolder) holder, favs.get(position - cards.size()));
        }
    }

    private void bindCard(CardViewHolder holder, final FavoriteCard card) {
        Context context = holder.itemView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Holders are recycled, so every part is reset on each bind: the text is made visible
        // again, the rows are cleared and the listeners are replaced.
        holder.title.setText(card.getTitle());
        holder.text.setVisibility(View.VISIBLE);
        // The card text is HTML; a null text leaves the view empty.
        holder.text.setText(card.getText() != null ? Html.fromHtml(card.getText()) : null);
        holder.list.removeAllViews();

        // An image URL loaded through Glide wins; otherwise a drawable resource is used, where 0
        // means there is none and the image view is hidden.
        if (!Strings.isTrimmedNullOrEmpty(card.getImage())) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(card.getImage()).fitCenter().into(holder.image);
        } else if (card.getImageDrawable() != 0) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageResource(card.getImageDrawable());
        } else {
            holder.image.setVisibility(View.GONE);
        }

        if (card.isDismissable()) {
            holder.dismiss.setVisibility(View.VISIBLE);
            holder.dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marked read so the next fetch leaves it out.
                    Prefs.setCardRead(card.getId());
                    // Every row after the card shifts up by one, so the whole list is refreshed.
                    cards.remove(card);
                    notifyDataSetChanged();
                }
            });
        } else {
            holder.dismiss.setVisibility(View.GONE);
            holder.dismiss.setOnClickListener(null);
        }

        // Until the first result arrives, the nearby card keeps its own text and has no rows. An
        // empty result replaces that text with the no-nearby message; otherwise the text is hidden
        // and one row is added per stop.
        if (card.getId() == FavoriteCard.NEARBY_STOPS_HOME_CARD_ID && nearbyStops != null) {
            if (nearbyStops.isEmpty()) {
                holder.text.setText(R.string.favorites_no_nearby_stops);
            } else {
                holder.text.setVisibility(View.GONE);
            }
            for (final Stop stop : nearbyStops) {
                View row = inflater.inflate(R.layout.fragment_favorites_card_stop, holder.list, false);
                ((TextView) row.findViewById(R.id.ffcs_name)).setText(stop.getDesc());
                ((TextView) row.findViewById(R.id.ffcs_info)).setText(stopInfo(context, stop));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(StopActivity.intent(v.getContext(), stop.getId(), stop.getDesc()));
                    }
                });
                holder.list.addView(row);
            }
        } else if (card.getId() == FavoriteCard.TRIMET_TWITTER_HOME_CARD_ID && trimetTweets != null) {
            if (trimetTweets.isEmpty()) {
                holder.text.setText(R.string.favorites_no_tweets);
            } else {
                holder.text.setVisibility(View.GONE);
            }
            for (Tweet tweet : trimetTweets) {
                View row = inflater.inflate(R.layout.fragment_favorites_card_tweet, holder.list, false);
                ((TextView) row.findViewById(R.id.ffct_text)).setText(tweet.text);
                ((TextView) row.findViewById(R.id.ffct_author)).setText(
                        context.getString(R.string.favorites_tweet_author, tweet.user.name, tweet.user.screenName));
                ((TextView) row.findViewById(R.id.ffct_date)).setText(tweetTime(tweet));
                holder.list.addView(row);
            }
        }
        // The list is hidden when it has no rows, as with a card of any other kind or before its
        // data arrives.
        holder.list.setVisibility(holder.list.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lines serving the stop and, once the location is known, how far it is.
     */
    private String stopInfo(Context context, Stop stop) {
        // A stop with null routes shows an empty list of lines.
        String lines = stop.getRoutes() != null
                ? Strings.getNameListForLines(stop.getRoutes().toArray(new String[0])) : "";
        // Without a location, the text uses the format that has only the lines.
        if (currentLocation == null) {
            return context.getString(R.string.favorites_stop_lines, lines);
        }
        String distance = GeoLocation.distStringFrom(stop.getLatLng(),
                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        return context.getString(R.string.favorites_stop_lines_distance, lines, distance);
    }

    /**
     * How long ago the tweet was posted, e.g. "5 minutes ago".
     */
    private String tweetTime(Tweet tweet) {
        return Dates.format(new Date(tweet.createdAt));
    }

    private void bindFavorite(final FavoriteViewHolder holder, final Favorite fav) {
        Context context = holder.itemView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // A name left blank shows the stop's own name.
        final String name = Strings.isTrimmedNullOrEmpty(fav.getName()) ? fav.getOriginalName() : fav.getName();
        holder.name.setText(name);
        // A non-null colour must be a string that Color.parseColor accepts, such as "#RRGGBB";
        // null gives the primary colour.
        holder.color.setBackgroundColor(fav.getColor() != null
                ? Color.parseColor(fav.getColor()) : context.getResources().getColor(R.color.pbp_primary_color));

        // One row is built per line the favorite holds, so the rows are rebuilt on every bind.
        holder.lines.removeAllViews();
        for (final String line : fav.getLines()) {
            View row = inflater.inflate(R.layout.fragment_favorites_item_line, holder.lines, false);
            // When the line has no name of its own, the row falls back to the favorites_line
            // string filled with the line id.
            String lineName = Strings.getNameForLine(line);
            ((TextView) row.findViewById(R.id.ffil_line)).setText(lineName != null
                    ? lineName : context.getString(R.string.favorites_line, line));
            ((TextView) row.findViewById(R.id.ffil_times)).setText(Html.fromHtml(times(context, fav.getStopId(), line)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the line row is tapped, the alerts dialog opens for that line through
                    // the activity, which must still be set.
                    if (activity != null) {
                        AlertsDialogFragment alerts = AlertsDialogFragment.newInstance(line);
                        alerts.setActivity(activity);
                        alerts.show(activity.getSupportFragmentManager(), "alerts");
                    }
                }
            });
            holder.lines.addView(row);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(StopActivity.intent(v.getContext(), fav.getStopId(), name));
            }
        });
        // The menu's items are handled by FavoritesFragment.onContextItemSelected, which asks for
        // the stop recorded here.
        holder.container.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Recorded before the menu is inflated, so the menu's handler can later read which
                // favorite was pressed.
                selectedStopId = fav.getStopId();
                menu.setHeaderTitle(name);
                new MenuInflater(v.getContext()).inflate(R.menu.favcontext, menu);
            }
        });

        // Without a drag manager (sorting by location) there is nothing to drag.
        holder.handle.setVisibility(Prefs.isSortingByLocationEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * The next arrival times of one line at a stop, coloured, as HTML.
     */
    private String times(Context context, String stopId, String line) {
        StringBuilder sb = new StringBuilder();
        // Arrivals are looked up by stop id and filtered by line in list order.
        List<StopArrival> stopArrivals = arrivals != null ? arrivals.get(stopId) : null;
        if (stopArrivals != null) {
            int count = 0;
            for (StopArrival arrival : stopArrivals) {
                if (count < MAX_TIMES_PER_LINE && line.equals(arrival.getRouteId())) {
                    if (count > 0) {
                        sb.append(", ");
                    }
                    sb.append(Dates.getColorizedTimeShortFrom(context, arrival));
                    count++;
                }
            }
        }
        // When no arrival matches, the row shows the favorites_no_times string.
        return sb.length() > 0 ? sb.toString() : context.getString(R.string.favorites_no_times);
    }

    // Drag and drop

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // Card rows never drag.
        if (!(holder instanceof FavoriteViewHolder)) {
            return false;
        }
        FavoriteViewHolder favHolder = (FavoriteViewHolder) holder;
        if (favHolder.handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        // x and y are relative to the item view; the handle's bounds are relative to the
        // container inside it.
        View container = favHolder.container;
        // Adding 0.5 before the int cast rounds the translation, so 2.6 becomes 3.
        int offsetX = container.getLeft() + (int) (ViewCompat.getTranslationX(container) + 0.5f);
        int offsetY = container.getTop() + (int) (ViewCompat.getTranslationY(container) + 0.5f);
        return ViewUtils.hitTest(favHolder.handle, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Favorites move only among favorites, never among the cards above them.
        return new ItemDraggableRange(cards.size(), getItemCount() - 1);
    }

    /**
     * Positions count the cards too; the saved position counts favorites only.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Dropping a row on its own place saves nothing.
        if (fromPosition == toPosition) {
            return;
        }
        // With 2 cards, a drag from position 3 to position 5 moves the favorite from index 1 to
        // index 3, and moveTo receives 3.
        Favorite fav = favs.remove(fromPosition - cards.size());
        favs.add(toPosition - cards.size(), fav);
        fav.moveTo(toPosition - cards.size());
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop is accepted, because the draggable range already keeps drops below the cards.
        return true;
    }

    /**
     * Nothing needs to change when a drag starts or ends; the order is saved as each move happens.
     */
    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * A shared base type, so the draggable adapter can be declared over a single holder type
     * covering both kinds of row.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the views of a card row; its list receives the stop or tweet rows.
     */
    public static class CardViewHolder extends ViewHolder {
        final TextView title;
        final TextView text;
        final ImageView image;
        final TextView dismiss;
        final LinearLayout list;

        public CardViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.ffc_title);
            text = (TextView) v.findViewById(R.id.ffc_text);
            image = (ImageView) v.findViewById(R.id.ffc_image);
            dismiss = (TextView) v.findViewById(R.id.ffc_dismiss);
            list = (LinearLayout) v.findViewById(R.id.ffc_list);
        }
    }

    /**
     * Holds the views of a favorite row: container takes the taps and the context menu, lines
     * receives one row per line, and handle is where a drag starts.
     */
    public static class FavoriteViewHolder extends ViewHolder {
        final View container;
        final View color;
        final TextView name;
        final LinearLayout lines;
        final View handle;

        public FavoriteViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.ffi_container);
            color = v.findViewById(R.id.ffi_color);
            name = (TextView) v.findViewById(R.id.ffi_name);
            lines = (LinearLayout) v.findViewById(R.id.ffi_lines);
            handle = v.findViewById(R.id.ffi_handle);
        }
    }
}
