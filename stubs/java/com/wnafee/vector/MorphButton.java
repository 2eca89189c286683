// Stand-in for com.wnafee.vector.MorphButton (an animated vector toggle, not served): a plain view,
// inflatable from XML, with two states. It draws a chevron pointing down in START and up in END;
// with animate the chevron turns over to the new state.
package com.wnafee.vector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class MorphButton extends View {

    public enum MorphState {
        START, END
    }

    private static final int DEFAULT_SIZE_DP = 24;

    private MorphState state = MorphState.START;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevron = new Path();

    public MorphButton(Context context) {
        this(context, null);
    }

    public MorphButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MorphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF757575);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public MorphState getState() {
        return state;
    }

    /** Shows the state at once. */
    public void setState(MorphState state) {
        setState(state, false);
    }

    /** Shows the state; with animate the chevron turns over (200 ms) instead of flipping at once. */
    public void setState(MorphState state, boolean animate) {
        this.state = state;
        animate().cancel();
        float rotation = state == MorphState.END ? 180f : 0f;
        if (animate) {
            animate().rotation(rotation).setDuration(200);
        } else {
            setRotation(rotation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float unit = Math.min(width, height) / 4;
        float cx = left + width / 2;
        float cy = top + height / 2;
        // A chevron pointing down; the END state is this view turned by 180 degrees.
        chevron.reset();
        chevron.moveTo(cx - unit, cy - unit / 2);
        chevron.lineTo(cx, cy + unit / 2);
        chevron.lineTo(cx + unit, cy - unit / 2);
        canvas.drawPath(chevron, paint);
    }
}
