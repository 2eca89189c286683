/*
 * Shows a colour picker dialog built from the settings that initialize stores in the fragment's
 * arguments. onCreateDialog reads those settings, fills a grid with one ColorPickerSwatch per
 * colour and passes this dialog to each swatch as its listener. onColorSelected forwards the
 * tapped colour and closes the dialog. The listener is not kept in the arguments, so it must be
 * set again on a recreated fragment; until then a tap only dismisses.
 */
package ws.dordalix.adrian.portlandbus.utils.views.colorpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;

import ws.dordalix.adrian.portlandbus.R;

/**
 * Dialog with a grid of colour swatches, the selected colour marked. A tap on a swatch reports its
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    /**
     * Keys of the arguments bundle; initialize writes them and onCreateDialog reads them.
     */
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    /**
     * Swatch sizes: 1 is large, any other value small.
     */
    private static final int SIZE_LARGE = 1;

    private ColorPickerSwatch.OnColorSelectedListener listener;

    /**
     * Must be called before the dialog is shown. The values go into the arguments, so they survive
     * the fragment being recreated.
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        // A new bundle replaces any earlier arguments, so a second call overrides all five values.
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getArguments is set only by initialize, so calling initialize first is required here.
        int[] colors = args.getIntArray(KEY_COLORS);
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null, false);
        GridLayout grid = (GridLayout) view.findViewById(R.id.cpd_swatches);
        // Only the columns are fixed; rows grow as swatches are added, e.g. 10 colours in 4
        // columns give 3 rows.
        grid.setColumnCount(args.getInt(KEY_COLUMNS));

        // Size 1 picks the large dimension; 0, 2 or any other value picks the small one.
        int swatchSize = getResources().getDimensionPixelSize(args.getInt(KEY_SIZE) == SIZE_LARGE
                ? R.dimen.color_swatch_large : R.dimen.color_swatch_small);
        int margin = getResources().getDimensionPixelSize(R.dimen.color_swatch_margin);
        for (int color : colors) {
            // The int comparison includes alpha, so only an exact match is marked; when none
            // match, no swatch is marked.
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == selectedColor, this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        // The dialog has no buttons, so it closes only on a swatch tap or a cancel.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(view)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        // With no listener the tap still closes the dialog.
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
