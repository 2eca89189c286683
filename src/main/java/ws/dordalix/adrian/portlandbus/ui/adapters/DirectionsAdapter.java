/*
 * Feeds a RecyclerView expandable list of a route's directions, preceded by fixed groups. Group
 * positions 0 and 1 are the info and alerts cards, position 2 is a section header, and each later
 * group is one direction whose children are its stops, so the direction index is groupPosition
 * minus FIXED_ITEMS. The setters only store references and nothing here notifies the view, so the
 * caller must trigger a refresh after changing data. Only direction rows expand, their indicator
 * follows the expand state, and tapping a stop opens StopActivity for that stop.
 */
package ws.dordalix.adrian.portlandbus.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.wnafee.vector.MorphButton;

import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.RouteCard;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.ui.StopActivity;
import ws.dordalix.adrian.portlandbus.utils.Dates;

public class DirectionsAdapter
    extends AbstractExpandableItemAdapter<DirectionsAdapter.BaseGroupViewHolder, DirectionsAdapter.StopViewHolder> {

    /**
     * Number of leading groups before the directions: two cards, then the header.
     * getGroupItemViewType treats the last fixed position as the header and all earlier ones as
     * cards.
     */
    private static final int FIXED_ITEMS = 3;
    private static final int TYPE_CARD = 0;
    private static final int TYPE_DIR = 1;
    private static final int TYPE_SECTION_HEADER = 2;

    private final TypedValue typedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
     * applied to every stop row.
     */
    private int background;

    private List<Stop.Direction> directions;
    /**
     * Placeholder cards shown until setInfoCard or setAlertsCard replaces them.
     */
    private RouteCard infoCard = new RouteCard(RouteCard.Type.INFO, "Loading info...");
    private RouteCard alertsCard = new RouteCard(RouteCard.Type.ALERTS, "Loading alerts...");

    private String routeId;

    public DirectionsAdapter(Context context) {
        setHasStableIds(true);
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        background = typedValue.resourceId;
    }

    public void setDirections(List<Stop.Direction> directions) {
        this.directions = directions;
    }

    public void setInfoCard(RouteCard infoCard) {
        this.infoCard = infoCard;
    }

    public void setAlertsCard(RouteCard alertsCard) {
        this.alertsCard = alertsCard;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    @Override
    public int getGroupCount() {
        // Fixed groups are always counted, so null directions still give 3 groups, and 2
        // directions give 5.
        int count = directions != null ? directions.size() : 0;
        count += FIXED_ITEMS;
        return count;
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Fixed groups never have children, and neither do any groups while directions are unset.
        if (groupPosition >= FIXED_ITEMS && directions != null && directions.get(groupPosition - FIXED_ITEMS) != null) {
           return directions.get(groupPosition - FIXED_ITEMS).stops.size();
        }

        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so they stay stable only while the direction list
        // keeps its order and length.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Fixed groups have no children, so the first branch only returns the position. Stop rows
        // use the hash of the stop id, so two stops with equal ids get the same child id.
        return groupPosition < FIXED_ITEMS ? groupPosition : directions.get(groupPosition - FIXED_ITEMS).stops.get(childPosition).getId().hashCode();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // With FIXED_ITEMS = 3, positions 0 and 1 give TYPE_CARD, position 2 gives
        // TYPE_SECTION_HEADER, and position 3 and later give TYPE_DIR.
        return groupPosition < FIXED_ITEMS - 1 ? TYPE_CARD : groupPosition == FIXED_ITEMS - 1 ? TYPE_SECTION_HEADER : TYPE_DIR;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // All children are stop rows, so they share the single value 0, which happens to equal
        // TYPE_CARD.
        return TYPE_CARD;
    }

    @Override
    public BaseGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Stays null for a view type outside the three handled cases.
        BaseGroupViewHolder baseGroupHolder = null;

        switch (viewType) {
            case TYPE_CARD:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_route_card, parent, false);
                baseGroupHolder = new CardViewHolder(v);
                break;

            case TYPE_DIR:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_route_direction, parent, false);
                baseGroupHolder = new DirectionViewHolder(v);
                break;

            case TYPE_SECTION_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_route_stops_title, parent, false);
                baseGroupHolder = new BaseGroupViewHolder(v);
                break;
        }

        return baseGroupHolder;
    }

    @Override
    public StopViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_route_stop, parent, false);
        v.setBackgroundResource(background);
        return new StopViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(BaseGroupViewHolder baseGroupHolder, int groupPosition, int viewType) {
        if (viewType == TYPE_DIR) {
            DirectionViewHolder holder = (DirectionViewHolder) baseGroupHolder;

            // Same offset as getChildCount: group 3 maps to directions[0].
            final Stop.Direction dir = directions.get(groupPosition - FIXED_ITEMS);

            holder.dirDesc.setText(dir.name);
            // onCheckCanExpandOrCollapseGroup requires a clickable view, so direction rows must be
            // marked clickable here to expand.
            holder.itemView.setClickable(true);

            final int expandState = holder.getExpandStateFlags();

            // The indicator is synced only when the item manager flags the expand state as
            // updated. Expanded maps to END and collapsed to START, and the animation runs only
            // when the state actually changes.
            if ((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED) != 0) {
                boolean isExpanded;

                if ((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0) {
                    isExpanded = true;
                } else {
                    isExpanded = false;
                }

                final MorphButton.MorphState indState = (isExpanded) ? MorphButton.MorphState.END : MorphButton.MorphState.START;
                if (holder.morphButton.getState() != indState) {
                    holder.morphButton.setState(indState, true);
                }
            }
        } else if (viewType == TYPE_CARD) {
            CardViewHolder holder = (CardViewHolder) baseGroupHolder;
            // Only positions 0 and 1 are cards, so anything other than 0 is the alerts card.
            RouteCard card = groupPosition == 0 ? infoCard : alertsCard;

            holder.cardTitle.setText(card.getTitle());
            // The card message is rendered as HTML markup, not as plain text.
            holder.cardText.setText(Html.fromHtml(card.getMessage()));

            // A missing date hides the row entirely instead of leaving it blank.
            if (card.getDate() != null) {
                holder.cardDate.setVisibility(View.VISIBLE);
                holder.cardDate.setText("Last update: " + Dates.format(card.getDate()));
            } else {
                holder.cardDate.setVisibility(View.GONE);
            }

            // An icon of 0 means no icon. A color of 0 means the icon is left untinted.
            if (card.getIcon() != 0) {
                holder.cardIcon.setVisibility(View.VISIBLE);
                holder.cardIcon.setImageResource(card.getIcon());
                if (card.getColor() != 0) {
                    holder.cardIcon.setColorFilter(holder.cardIcon.getContext().getResources().getColor(card.getColor()));
                }
            } else {
                holder.cardIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindChildViewHolder(StopViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final Stop stop = directions.get(groupPosition - FIXED_ITEMS).stops.get(childPosition);
        holder.stopName.setText(stop.getDesc());
        holder.stopId.setText("#" + stop.getId());

        // The listener is reset on every bind, so a recycled row always opens the stop it
        // currently shows.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(StopActivity.intent(v.getContext(), stop.getId(), stop.getDesc()));
            }
        });
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(BaseGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Cards never expand or collapse. The section header passes the type check, so it can
        // expand only if its view is enabled and clickable; direction rows are made clickable when
        // bound.
        return (holder.getItemViewType() != TYPE_CARD && holder.itemView.isEnabled() && (holder.itemView.isClickable()));
    }

    /**
     * Holds one stop row; the whole row view receives the click listener set in
     * onBindChildViewHolder.
     */
    public static class StopViewHolder extends BaseViewHolder {
        final View view;
        final ImageView icon;
        final TextView stopName;
        final TextView stopId;

        public StopViewHolder(View v) {
            super(v);
            view = v;
            icon = (ImageView) view.findViewById(R.id.ars_stop_icon);
            stopName = (TextView) view.findViewById(R.id.ars_stop_name);
            stopId = (TextView) view.findViewById(R.id.ars_stop_id);
        }
    }

    /**
     * Group row for a direction: its name plus a MorphButton that animates between collapsed and
     * expanded states.
     */
    public static class DirectionViewHolder extends BaseGroupViewHolder {
        final MorphButton morphButton;
        final TextView dirDesc;

        public DirectionViewHolder(View v) {
            super(v);
            morphButton = (MorphButton) v.findViewById(R.id.ard_indicator);
            dirDesc = (TextView) v.findViewById(R.id.ard_dir_desc);
        }
    }

    /**
     * Group row for the info or alerts card; the date and icon views are shown or hidden per card
     * when bound.
     */
    public static class CardViewHolder extends BaseGroupViewHolder {
        final ImageView cardIcon;
        final TextView cardText;
        final TextView cardTitle;
        final TextView cardDate;

        public CardViewHolder(View v) {
            super(v);
            cardIcon = (ImageView) v.findViewById(R.id.arc_icon);
            cardText = (TextView) v.findViewById(R.id.arc_text);
            cardTitle = (TextView) v.findViewById(R.id.arc_title);
            cardDate = (TextView) v.findViewById(R.id.arc_date);
        }
    }

    public static abstract class BaseViewHolder extends AbstractExpandableItemViewHolder {
        ViewGroup mContainer;

        public BaseViewHolder(View v) {
            super(v);
            // Looks up the child with id container; findViewById gives null if the inflated layout
            // has none.
            mContainer = (ViewGroup) v.findViewById(R.id.container);
        }
    }

    /**
     * Used as-is for the section header, which onBindGroupViewHolder never binds, and as the base
     * of the card and direction holders.
     */
    public static class BaseGroupViewHolder extends BaseViewHolder {
        public BaseGroupViewHolder(View v) {
            super(v);
        }
    };
}
