/*
 * Shows the service alerts for one route in a dialog. Alert.getForRoute is started while the
 * dialog is built and fills in the text when it answers. The alerts are joined and rendered as
 * HTML. Text is updated only through the activity set with setActivity, and onDestroyView clears
 * that reference, so a late answer after the view is gone changes nothing.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.Alert;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class AlertsDialogFragment extends DialogFragment {

    private static final String LINE = "LINE";
    private static final Logger LOG = Logger.forTag("AlertsDialogFragment");

    /**
     * Must be set by the caller with setActivity; while it is null, fetched alerts are not shown.
     */
    private MainActivity activity;

    public static AlertsDialogFragment newInstance(String line) {

        AlertsDialogFragment fragment = new AlertsDialogFragment();
        Bundle args = new Bundle();

        args.putString(LINE, line);
        fragment.setArguments(args);
        return fragment;
    }

    public void setActivity(MainActivity activity) {

        this.activity = activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String line = getArguments().getString(LINE);
        final View dialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_alerts, null, false);

        // The text is only updated while an activity is attached to post to the UI thread
        final TextView alertsTV = dialogView.findViewById(R.id.da_text);
        // The request runs before the dialog is created and returns, so its answer may arrive
        // after the dialog is already on screen.
        Alert.getForRoute(line, new Callback<List<Alert>>() {
            @Override
            public void onResponse(List<Alert> alerts) {

                String message;
                StringBuilder sb = new StringBuilder();
                if(alerts != null && !alerts.isEmpty()) {
                    for(Alert alert : alerts) {
                        // Alerts are separated with HTML line breaks; the trailing one is cut off below
                        sb.append(alert.getAlert()).append("<br><br>");
                    }
                    // Cuts off the final "<br><br>", which is 8 characters. For example, alerts A
                    // and B build "A<br><br>B<br><br>", which becomes "A<br><br>B".
                    message = sb.toString().substring(0, sb.length() - 8);
                }
                else {
                    message = "No alerts for this route right now";
                }

                if(activity != null) {
                    final String finalMessage = message;
                    // The callback may run off the main thread, so the TextView is changed inside
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertsTV.setText(Html.fromHtml(finalMessage));
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });


        String title = Strings.getNameForLine(line);
        // Uses the line's name when Strings.getNameForLine knows one; otherwise the title is
        // "Alerts for line " followed by the raw code.
        title = title != null ? "Alerts for " + title : "Alerts for line " + line;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                setView(dialogView).
                setTitle(title).
                setPositiveButton("Ok", null);

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Alerts").
                putContentId(line));

        return builder.create();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Clearing the reference here makes any alert callback that comes later skip the UI
        // update.
        activity = null;
    }
}
