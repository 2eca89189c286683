package ws.dordalix.adrian.portlandbus.utils.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid that does not scroll and lays out every item at once, so each item view is a child of the
 * RecyclerView even when it falls outside the visible area.
 */
public class StaticGridLayoutManager extends GridLayoutManager {

    /**
     * Extra pixels laid out past the visible end; large enough for any grid a dialog shows.
     */
    private static final int EXTRA_LAYOUT_SPACE = 100000;

    /**
     * A grid needs at least one column, so 0 columns (no items) gives one.
     */
    public StaticGridLayoutManager(Context context, int columns) {
        super(context, Math.max(1, columns));
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return EXTRA_LAYOUT_SPACE;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
