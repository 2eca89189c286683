package ws.dordalix.adrian.portlandbus.utils.views.bottomsheet;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ws.dordalix.adrian.portlandbus.R;

/**
 * Holds the content (the children given in XML) and one sheet over its bottom edge. The sheet is
 * hidden below the edge, peeked (only its top part shows) or expanded (all of it shows).
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PEEKED, EXPANDED
    }

    private View sheetView;
    private State state = State.HIDDEN;
    private boolean shouldDimContentView = true;
    private OnSheetStateChangeListener onSheetStateChangeListener;
    private final int peekHeight;
    private final int dimColor;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        peekHeight = getResources().getDimensionPixelSize(R.dimen.bottomsheet_peek_height);
        dimColor = getResources().getColor(R.color.pbp_dim_color);
    }

    /**
     * Replaces any previous sheet with this one, placed at the bottom and peeked.
     */
    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) {
            removeView(this.sheetView);
        }
        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        peekSheet();
    }

    public void peekSheet() {
        setState(State.PEEKED);
    }

    public void expandSheet() {
        setState(State.EXPANDED);
    }

    public State getState() {
        return state;
    }

    /**
     * Whether the content behind the sheet is dimmed while the sheet is expanded.
     */
    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        invalidate();
    }

    /**
     * Called on every change of state. Null removes the listener.
     */
    public void setOnSheetStateChangeListener(OnSheetStateChangeListener onSheetStateChangeListener) {
        this.onSheetStateChangeListener = onSheetStateChangeListener;
    }

    private void setState(State state) {
        if (sheetView == null) {
            return;
        }
        boolean changed = this.state != state;
        this.state = state;
        placeSheet();
        invalidate();
        if (changed && onSheetStateChangeListener != null) {
            onSheetStateChangeListener.onSheetStateChanged(state);
        }
    }

    /**
     * The sheet lies on the bottom edge; moving it down by all but the peek height peeks it, by
     * its whole height hides it.
     */
    private void placeSheet() {
        if (sheetView == null) {
            return;
        }
        int sheetHeight = sheetView.getHeight();
        switch (state) {
            case EXPANDED:
                sheetView.setTranslationY(0);
                break;
            case PEEKED:
                sheetView.setTranslationY(Math.max(0, sheetHeight - peekHeight));
                break;
            case HIDDEN:
            default:
                sheetView.setTranslationY(sheetHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The sheet's height is known only once it is laid out, and changes with its content.
        placeSheet();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child != sheetView && shouldDimContentView && state == State.EXPANDED) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(dimColor);
            canvas.restore();
        }
        return result;
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }
}
