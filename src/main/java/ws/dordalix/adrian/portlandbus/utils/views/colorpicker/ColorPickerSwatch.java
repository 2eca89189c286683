/*
 * Builds one tappable colour circle: the constructor inflates the swatch layout into this frame,
 * paints an oval drawable of the colour behind the swatch child, shows the check child only when
 * checked, and makes the frame its own click listener so a tap hands the stored colour to the
 * given listener.
 */
package ws.dordalix.adrian.portlandbus.utils.views.colorpicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ws.dordalix.adrian.portlandbus.R;

/**
 * One round colour of the picker; the selected one carries a check mark. A tap reports its
 * colour.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;

        // Passing this as root attaches the layout's children to the frame, which the two lookups
        // below need.
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        findViewById(R.id.cps_swatch).setBackgroundDrawable(circle);
        findViewById(R.id.cps_check).setVisibility(checked ? View.VISIBLE : View.GONE);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
