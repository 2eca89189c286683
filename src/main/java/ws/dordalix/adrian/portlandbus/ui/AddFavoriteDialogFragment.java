/*
 * Shows a dialog for adding a favorite for a stop, or editing it if Favorite.load already finds
 * one for the stop id. The stop id, stop name and line codes travel in the fragment arguments. One
 * toggle button per line is laid out in a grid. On Ok, the checked toggles become the favorite's
 * lines, and at least one is required. The stop is then fetched with Stop.get, a new Favorite is
 * built from it and posted in an AddFavoriteEvent; on failure the event carries null. The dialog
 * itself stores nothing.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import java.util.HashSet;
import java.util.Set;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.AddFavoriteEvent;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.requests.StopArrivalsRequest;
import ws.dordalix.adrian.portlandbus.utils.Arrays;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;
import ws.dordalix.adrian.portlandbus.utils.views.StaticGridLayoutManager;

public class AddFavoriteDialogFragment extends DialogFragment {

    private static final String LINES = "LINES";
    private static final String STOP_ID = "STOP_ID";
    private static final String STOP_NAME = "STOP_NAME";
    private static final Logger LOG = Logger.forTag("AddFavoriteDialogFragment");

    StopArrivalsRequest request;

    /**
     * Puts the values in the arguments Bundle rather than in fields, so onCreateDialog can read
     * them again when the fragment is recreated.
     */
    public static AddFavoriteDialogFragment newInstance(String stopId,
                                                        String stopName,
                                                        String[] lines) {

        AddFavoriteDialogFragment fragment = new AddFavoriteDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(LINES, lines);
        args.putString(STOP_ID, stopId);
        args.putString(STOP_NAME, stopName);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String[] lines = getArguments().getStringArray(LINES);
        final String stopId = getArguments().getString(STOP_ID);
        final String stopName = getArguments().getString(STOP_NAME);
        // A non-null result means an existing favorite is being edited: it picks the title,
        // prefills the name and toggles, and supplies the color and alarms carried over on save.
        final Favorite fav = Favorite.load(stopId);

        final View dialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.activity_stop_addfav, null, false);

        final RecyclerView toggleContainer = dialogView.findViewById(R.id.asaf_toggles);
        toggleContainer.setLayoutManager(new StaticGridLayoutManager(dialogView.getContext(),
                lines.length < 5 ? lines.length : 5));
        toggleContainer.setAdapter(new ToggleAdapter(lines, fav));

        TextInputLayout favNameInputLayout = dialogView.findViewById(R.id.asaf_name_inputlayout);
        final EditText favName = dialogView.findViewById(R.id.asaf_name);
        // When editing, the hint shows the stop's original name; for a new favorite it shows the
        // stop name passed in.
        favName.setHint(fav != null ? fav.getOriginalName() : stopName);
        favNameInputLayout.setHint("Give it a name (optional)");

        // if the fav had some name
        if(fav != null && fav.getName() != null) {
            // append puts any custom name already saved in the field with the cursor after it. The
            // stop name is only ever a hint, so it is never saved as the name.
            favName.append(fav.getName());
        }

        String title = fav != null ? "Edit Favorite" : "Add Favorite";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView).
                setTitle(title).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A set, so two toggles that map to the same line code store it only once.
                        final Set<String> favedLines = new HashSet<>();

                        // The checked state is read from the toggle views attached to the
                        // RecyclerView, not from the adapter. Children that are not ToggleButtons
                        // are ignored.
                        for(int i = 0; i < toggleContainer.getChildCount(); i++) {
                            if(toggleContainer.getChildAt(i) instanceof ToggleButton) {
                                ToggleButton favCheck = (ToggleButton) toggleContainer.getChildAt(i);

                                if(favCheck.isChecked()) {
                                    try {
                                        // The parsed value is thrown away; the call only decides
                                        // the branch. A label such as "14" is stored as shown,
                                        // while a label that fails to parse goes through
                                        // Strings.getLineCodeFromMini.
                                        Integer.valueOf(favCheck.getText().toString());
                                        favedLines.add(favCheck.getText().toString());
                                    }
                                    catch(NumberFormatException e) {
                                        // Not numeric, so the toggle shows a mini name; map it back to the line code
                                        favedLines.add(Strings.getLineCodeFromMini(favCheck.getText().toString()));
                                    }
                                }
                            }
                        }

                        // if the user didn't select any lines then we want to tell them that
                        // they do indeed have to select at least one line to ever expect a fav
                        // to do anything for them eh...
                        if(favedLines.isEmpty()) {
                            // This warning opens on top of the Ok click; no favorite is built or
                            // posted.
                            new AlertDialog.Builder(dialogView.getContext()).
                                    setMessage("You have to select at least one line before saving your favorite").
                                    setPositiveButton("Ok", null).create().show();
                        }
                        else  {

                            final ProgressDialog loadingDialog = new ProgressDialog(dialogView.getContext());
                            // Not cancelable, so it stays up until Stop.get answers. Both
                            // callbacks dismiss it.
                            loadingDialog.setCancelable(false);
                            loadingDialog.setIndeterminate(true);
                            loadingDialog.setMessage("Adding favorite...");
                            loadingDialog.show();

                            // The stop is fetched so the favorite can store its description as the
                            // original name and its location.
                            Stop.get(stopId, new Callback<Stop>() {
                                @Override
                                public void onResponse(Stop stop) {

                                    Favorite newFav = new Favorite();
                                    // If the field was left blank this stores an empty string.
                                    newFav.setName(favName.getText().toString());
                                    newFav.setOriginalName(stop.getDesc());
                                    newFav.setStopId(stopId);
                                    newFav.setLocation(stop.getLatLng());
                                    // The order comes from HashSet iteration, not from the order
                                    // of the toggles.
                                    newFav.setLines(favedLines.toArray(new String[0]));
                                    // Keeps every line at the stop, not just the chosen ones.
                                    newFav.setOriginalLines(lines);
                                    // An edit keeps the favorite's color and alarms.
                                    if(fav != null) {
                                        newFav.setColor(fav.getColor());
                                        newFav.setAlarms(fav.getAlarms());
                                    }

                                    // Hands the finished favorite to event subscribers.
                                    AddFavoriteEvent.fav(newFav).post();

                                    if(fav == null) {
                                        Answers.getInstance().logCustom(new CustomEvent("NewFavorite").
                                                putCustomAttribute("stopId", stopId).
                                                putCustomAttribute("name", newFav.getName()));
                                    }
                                    else {
                                        Answers.getInstance().logCustom(new CustomEvent("EditFavorite").
                                                putCustomAttribute("stopId", stopId).
                                                putCustomAttribute("name", newFav.getName()));
                                    }

                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onFailure(Exception e) {

                                    LOG.e("Error retrieving stop", e);
                                    // A null favorite in the event tells subscribers the stop
                                    // lookup failed.
                                    AddFavoriteEvent.fav(null).post();
                                    loadingDialog.dismiss();
                                }
                            });
                        }
                    }
                }).
                setNegativeButton("Cancel", null);

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("AddFavoriteDialog").
                putContentId(stopId));

        return builder.create();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Cancels an arrivals request if one was set, and clears the field so it is not cancelled
        // twice.
        if(request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * One toggle per line at the stop
     */
    public class ToggleAdapter extends RecyclerView.Adapter<ToggleAdapter.ViewHolder> {

        /**
         * May be null, in which case getItemCount reports 0.
         */
        private String[] lines;
        private Favorite fav;

        public ToggleAdapter(String[] lines, Favorite fav) {

            this.lines = lines;
            this.fav = fav;
        }

        @Override
        public int getItemCount() {

            return lines != null ? lines.length : 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.activity_stop_addfav_linetoggle, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            String line = lines[position];
            // Uses the short label when the line has one; a blank result falls back to the raw
            // line code.
            String text = Strings.getMiniNameForLine(line);
            if(Strings.isTrimmedNullOrEmpty(text)) {
                text = line;
            }

            // The on, off and current text are set to the same value so the label stays the same
            // when the toggle flips.
            holder.toggle.setTextOn(text);
            holder.toggle.setTextOff(text);
            holder.toggle.setText(text);

            // Both branches set the state explicitly because holders are recycled. A toggle starts
            // checked if the existing favorite already has the line, or if the stop has only one
            // line.
            if((fav != null && Arrays.contains(fav.getLines(), line)) ||
                    lines.length == 1) {
                holder.toggle.setChecked(true);
            }
            else {
                holder.toggle.setChecked(false);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            final ToggleButton toggle;

            public ViewHolder(View v) {

                super(v);
                // The inflated toggle layout's root must itself be a ToggleButton for this cast to
                // work.
                toggle = (ToggleButton) v;
            }
        }
    }
}
