/*
 * Lists the alarms saved for one favorite stop and lets the user add, retime, enable and pick days
 * for each, or start live time tracking. Every edit, from the rows or from the add dialog, builds
 * an UpdateAlarmEvent and posts it; onEvent then saves it into the favorite, refreshes the list
 * and calls AlarmsManager to set the alarms again. The favorite is loaded in onCreate from the
 * stop id extra, and its alarm list is handed to AlarmsAdapter, which binds one row per alarm. An
 * event with position -1 means a new alarm, and any other non-negative position means an edit of
 * that row.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.models.Alarm;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.services.AlarmReceiver;
import ws.dordalix.adrian.portlandbus.services.AlarmsManager;
import ws.dordalix.adrian.portlandbus.utils.Dialogs;

public class NotificationsActivity extends BaseActivity {


    /**
     * Extra key used by intent() and read back in onCreate to choose which favorite to load.
     */
    private static final String STOP_ID = "STOP_ID";

    AlarmsAdapter adapter;
    RecyclerView recyclerView;
    Favorite fav;



    /**
     * Builds the intent that opens this screen for the given stop id; the id is the only input the
     * screen reads from its intent.
     */
    public static Intent intent(Context context, String stopId) {

        Intent intent = new Intent(context, NotificationsActivity.class);
        intent.putExtra(STOP_ID, stopId);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.an_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Notifications");

        recyclerView = (RecyclerView) findViewById(R.id.an_alarms);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlarmsAdapter();


        // The adapter keeps the list it is given, not a copy, and reads it in getItemCount and
        // onBindViewHolder.
        fav = Favorite.load(getIntent().getStringExtra(STOP_ID));
        adapter.setAlarms(fav.getAlarms());

        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void onStart() {

        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Nofications"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.notifications, menu);
        // Both menu icons are tinted white with SRC_IN, which keeps each icon's shape and replaces
        // its colour.
        menu.findItem(R.id.action_starttracking).getIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.action_addalarm).getIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            case R.id.action_starttracking:

                try {

                    // A failure to send is logged and reported, but the dialog below is still
                    // shown.
                    AlarmReceiver.getPendingIntent(this, fav, 3).send();
                    Answers.getInstance().logCustom(new CustomEvent("Tracking").putCustomAttribute("stopId", fav.getStopId()));

                } catch (Exception e) {
                    LOG.e("Error launching intent to track times", e);
                    Crashlytics.logException(e);
                }

                Dialogs.message(this, "Tracking times", "You should have gotten a notification that will keep updating until you stop it.", "Ok", "Cancel", new Dialogs.Callback() {

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        finish();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                        try {

                            AlarmReceiver.getStopPendingIntent(NotificationsActivity.this, fav, 3).send();

                        } catch (Exception e) {
                            LOG.e("Error launching intent to track times", e);
                        }
                    }

                }).show();

                break;

            case R.id.action_addalarm:

                // A stop that already holds MAX_ALARMS or more alarms gets an error message and no
                // time picker.
                if (fav.getAlarms().size() >= AlarmsManager.MAX_ALARMS) {
                    Dialogs.message(recyclerView.getContext(), "Error", "You can only have 2 alarms for each stop").show();
                } else {

                    // The picker opens at 0:00 in 12-hour mode (last argument false); add() leaves
                    // the position at -1, so onEvent appends the alarm as a new one.
                    new TimePickerDialog(recyclerView.getContext(), new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            Alarm alarm = new Alarm();
                            alarm.setHour(hourOfDay);
                            alarm.setMinute(minute);
                            UpdateAlarmEvent.add(alarm).post();
                        }

                    }, 0, 0, false).show();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles each posted UpdateAlarmEvent: a position of 0 or more saves the alarm at that index
     * and redraws one row, -1 appends it and redraws the whole list, and a missing favorite or any
     * other position closes the screen. For example, toggling Monday on row 1 posts position 1, so
     * only row 1 is redrawn. Both save branches call setAlarms afterwards, so the scheduled alarms
     * follow the saved ones.
     */
    public void onEvent(UpdateAlarmEvent ev) {

        if (fav != null && ev.position > -1) {

            fav.saveAlarm(ev.alarm, ev.position);
            adapter.notifyItemChanged(ev.position);
            
            AlarmsManager.shared().setAlarms();
            Answers.getInstance().logCustom(new CustomEvent("EditAlarm").putCustomAttribute("stopId", fav.getStopId()).putCustomAttribute("enabled", "" + ev.alarm.isEnabled()));

        } else if (fav != null && ev.position == -1) {

            fav.addAlarm(ev.alarm);
            // The whole list is redrawn because an added row changes the item count and moves
            // which row is last, and that decides where the separator is hidden.
            adapter.notifyDataSetChanged();
            
            AlarmsManager.shared().setAlarms();
            Answers.getInstance().logCustom(new CustomEvent("NewAlarm").putCustomAttribute("stopId", fav.getStopId()));

        } else {
            finish();
        }
    }

    /**
     * Carries one alarm plus its row index; the default index -1 marks an addition. The private
     * constructor leaves update() and add() as the only ways to build one.
     */
    public static class UpdateAlarmEvent extends BaseEvent {

        Alarm alarm;
        int position = -1;

        private UpdateAlarmEvent() { }

        public static UpdateAlarmEvent update(Alarm alarm, int position) {

            UpdateAlarmEvent ev = new UpdateAlarmEvent();
            ev.position = position;
            ev.alarm = alarm;
            return ev;
        }


        public static UpdateAlarmEvent add(Alarm alarm) {

            UpdateAlarmEvent ev = new UpdateAlarmEvent();
            ev.alarm = alarm;
            return ev;
        }

    }


    /**
     * Shows whether the alarm includes the given day and, on a tap, adds or removes that day in
     * the alarm's own day set before posting the whole alarm with its row index. The listener is
     * cleared before setChecked so setting the state of a recycled row posts nothing.
     */
    private void setupToggle (ToggleButton toggle, final Alarm alarm, final Alarm.Day day, final int position) {

        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(alarm.getDays().contains(day));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    alarm.getDays().add(day);
                } else {
                    alarm.getDays().remove(day);
                }

                UpdateAlarmEvent.update(alarm, position).post();
            }
        });
    }

    /**
     * Maps a 0–23 hour to a 12-hour clock and pads both parts to two digits: 0 gives 12, 12 stays
     * 12, and 15 gives 15 % 12 = 3, so 15:05 becomes "03:05". The AM or PM suffix is added by the
     * caller.
     */
    private String twentyfourToTwelve(Alarm alarm) {

        int hour = (alarm.getHour() == 12 ? 12 : (alarm.getHour() == 0 ? 12 : alarm.getHour()%12));

        return String.format("%02d", hour) + ":" + String.format("%02d", alarm.getMinute());
    }

    /**
     * Binds the alarm list to rows; each row's listeners edit the bound Alarm object directly and
     * then post an update event carrying the row's position.
     */
    public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.ViewHolder> {

        private List<Alarm> alarms = new ArrayList<>();


        public void setAlarms(List<Alarm> alarms) {

            this.alarms = alarms;
        }

        /**
         * Holds the row's time label, enabled switch, bottom separator and seven day toggles, all
         * looked up once when the row view is created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            final View container;
            final TextView time;
            final Switch enabled;
            final View separator;

            final ToggleButton monToggle;
            final ToggleButton tueToggle;
            final ToggleButton wedToggle;
            final ToggleButton thuToggle;
            final ToggleButton friToggle;
            final ToggleButton satToggle;
            final ToggleButton sunToggle;

            public ViewHolder(View v) {

                super(v);
                this.container = v;
                time = (TextView) v.findViewById(R.id.ani_time);
                enabled = (Switch) v.findViewById(R.id.ani_switch);
                separator = v.findViewById(R.id.ani_separator);

                monToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_mon);
                tueToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_tue);
                wedToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_wed);
                thuToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_thu);
                friToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_fri);
                satToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_sat);
                sunToggle = (ToggleButton) v.findViewById(R.id.ani_toggle_sun);
            }

        }

        @Override
        public int getItemCount() {

            return alarms.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notifications_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The listeners below capture this alarm and this bind's position. A recycled row's
            // old listeners are cleared before its states are set, so they don't fire.
            final Alarm alarm = alarms.get(position);

            holder.time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            alarm.setHour(hourOfDay);
                            alarm.setMinute(minute);
                            // The alarm is changed in place before the event is posted; onEvent
                            // then saves it at this position.
                            UpdateAlarmEvent.update(alarm, position).post();
                        }

                    }, alarm.getHour(), alarm.getMinute(), false).show();
                }
            });

            String timeString = twentyfourToTwelve(alarm);
            // Hours 12 to 23 get PM and hours 0 to 11 get AM, so 0:30 reads "12:30 AM" and 12:30
            // reads "12:30 PM".
            SpannableString timeSpan = new SpannableString(timeString + " " + (alarm.getHour() > 11 ? "PM" : "AM"));
            // Shrinks only the part after the time, the space and AM/PM, to a fifth of the text
            // size: for "03:05 PM" the span covers characters 5 to 8.
            timeSpan.setSpan(new RelativeSizeSpan(0.2f), timeString.length(), timeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.time.setText(timeSpan);

            holder.enabled.setOnCheckedChangeListener(null);
            holder.enabled.setChecked(alarm.isEnabled());
            holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    alarm.setEnabled(isChecked);

                    UpdateAlarmEvent.update(alarm, position).post();
                }
            });

            setupToggle(holder.monToggle, alarm, Alarm.Day.MONDAY, position);
            setupToggle(holder.tueToggle, alarm, Alarm.Day.TUESDAY, position);
            setupToggle(holder.wedToggle, alarm, Alarm.Day.WEDNESDAY, position);
            setupToggle(holder.thuToggle, alarm, Alarm.Day.THURSDAY, position);
            setupToggle(holder.friToggle, alarm, Alarm.Day.FRIDAY, position);
            setupToggle(holder.satToggle, alarm, Alarm.Day.SATURDAY, position);
            setupToggle(holder.sunToggle, alarm, Alarm.Day.SUNDAY, position);

            // Hides the separator under the last row only; it is set on every bind because
            // recycled rows keep the visibility they had before.
            if (position == alarms.size() - 1) {
                holder.separator.setVisibility(View.INVISIBLE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

        }
    }


}
