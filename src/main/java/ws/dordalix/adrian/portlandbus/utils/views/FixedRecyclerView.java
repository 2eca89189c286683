package ws.dordalix.adrian.portlandbus.utils.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

/**
 * RecyclerView that knows its drag and drop manager, so a parent SwipeRefreshLayout does not take
 * an upward drag of an item for a pull to refresh.
 */
public class FixedRecyclerView extends RecyclerView {

    private RecyclerViewDragDropManager dragDropManager;

    public FixedRecyclerView(Context context) {
        super(context);
    }

    public FixedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragDropManager(RecyclerViewDragDropManager dragDropManager) {
        this.dragDropManager = dragDropManager;
    }

    /**
     * SwipeRefreshLayout starts refreshing only when its child cannot scroll up; while an item is
     * being dragged this says it can.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (dragDropManager != null && dragDropManager.isDragging()) {
            return true;
        }
        return super.canScrollVertically(direction);
    }
}
