/*
 * Lists every route in a RecyclerView and offers a message line for an empty result or a failure.
 * The routes are loaded once per view through the Parse query that Route.getAll returns. A tap on
 * a row opens RouteActivity with that route's id, description and number. The view fields also
 * record whether the view is alive: onDestroyView cancels the query and nulls them, and the
 * callbacks touch views only while the adapter is still set.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.Route;
import ws.dordalix.adrian.portlandbus.utils.Callback;

/**
 * The Lines tab: every route with its number and description; a tap opens the route.
 */
public class LinesFragment extends BaseFragment {

    RecyclerView recyclerView;
    TextView message;
    LinesAdapter adapter;
    /**
     * Kept so that onDestroyView can cancel the load if the view goes away before Parse answers.
     */
    ParseQuery query;

    /**
     * False because this fragment has no event methods for the bus to subscribe.
     */
    @Override
    protected boolean isEvented() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lines, container, false);

        message = (TextView) v.findViewById(R.id.fl_message);
        recyclerView = (RecyclerView) v.findViewById(R.id.fl_lines);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter starts with an empty list, so there are zero rows until the query answers.
        adapter = new LinesAdapter();
        recyclerView.setAdapter(adapter);

        // Parse calls back on the main thread, so the views are touched directly; the checks cover
        // a view destroyed in the meantime.
        query = Route.getAll(new Callback<List<Route>>() {
            @Override
            public void onResponse(List<Route> routes) {
                // An empty result shows the lines_empty message above an empty list; otherwise the
                // message is hidden and the routes replace the adapter's list.
                if (adapter != null) {
                    message.setVisibility(routes.isEmpty() ? View.VISIBLE : View.GONE);
                    message.setText(R.string.lines_empty);
                    adapter.setRoutes(routes);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Exception e) {
                LOG.e("Error retrieving routes", e);
                // The failure text is shown and the list stays as it was, which on a fresh view
                // means empty.
                if (adapter != null) {
                    message.setVisibility(View.VISIBLE);
                    message.setText(R.string.lines_error);
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The query is cancelled and the adapter is nulled, so a callback that is already queued
        // finds a null adapter and leaves the views alone.
        if (query != null) {
            query.cancel();
            query = null;
        }
        if (recyclerView != null) {
            // The adapter is unhooked from the RecyclerView before the fields are cleared.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
        message = null;
    }

    public class LinesAdapter extends RecyclerView.Adapter<LinesAdapter.ViewHolder> {

        private List<Route> routes = new ArrayList<>();

        /**
         * Keeps the caller's list without copying it; the caller must notify afterwards, as
         * onResponse does.
         */
        public void setRoutes(List<Route> routes) {
            this.routes = routes;
        }

        @Override
        public int getItemCount() {
            return routes.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_lines_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The route is captured per bind, so a recycled holder's listener always opens the
            // route of the row it now shows.
            final Route route = routes.get(position);
            holder.number.setText(route.getRouteNumber());
            holder.desc.setText(route.getDesc());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(RouteActivity.intent(v.getContext(), route.getId(),
                            route.getDesc(), route.getRouteNumber()));
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final TextView number;
            final TextView desc;

            public ViewHolder(View v) {
                super(v);
                number = (TextView) v.findViewById(R.id.fli_number);
                desc = (TextView) v.findViewById(R.id.fli_desc);
            }
        }
    }
}
