/*
 * Drives the repeating arrival check for a favorite stop. A one-shot wake-up broadcast fetches
 * arrivals for the favorite's stop and lines, posts a notification with a stop button, and re-arms
 * itself 30 seconds later. The stop action cancels that alarm, clears the notification and asks
 * AlarmsManager to rebuild the daily schedule. Favorites are looked up by the stop id carried in
 * the intent, and the alarm id is the favorite's alarm index, or 3 for the track button posted on
 * geofence entry. The two static factories build the matching PendingIntents that the scheduler
 * and the notification share.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import ws.dordalix.adrian.portlandbus.models.Alarm;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.NotificationUtils;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    private static final Logger LOG = Logger.forTag("AlarmReceiver").andFeature(Logger.Feature.SERVICES);
    public static final String ACTION = "portlandbus.ALARM";
    public static final String ACTION_STOP = "portlandbus.ALARM_STOP";

    public static final String ALARM_ID = "ALARM_ID";
    public static final String FAV_ID = "FAV_ID";
    private static final int INTERVAL = 1000 * 30; // will repeat every 30 seconds

    @Override
    public void onReceive(final Context context, Intent intent) {
        LOG.d("Got an intent with action %s", intent.getAction());
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Intent triggered every 30 seconds to search for arrivals if the notification hasn't been cleared
        if (AlarmReceiver.ACTION.equals(intent.getAction())) {
            // The FAV_ID extra holds a stop id. If no favorite exists for it any more, the
            // notification keyed by that id as an int is cleared and nothing is re-armed, which
            // ends the cycle.
            final Favorite fav = Favorite.load(intent.getStringExtra(FAV_ID));

            if (fav == null) {
                NotificationUtils.clearNotification(context, Integer.valueOf(intent.getStringExtra(FAV_ID)));
                return;
            }
            // A missing ALARM_ID extra gives -1, so such a broadcast does nothing.
            final int alarmId = intent.getIntExtra(ALARM_ID, -1);
            if (alarmId >= 0) {
                // validate that this alarm is set for today
                if (alarmId != 3) { // if it's the geofence alarm, we don't care about it
                    Alarm alarm = fav.getAlarms().get(alarmId);
                    // On a day the alarm is not set for, setAlarms cancels and reschedules
                    // everything. The alarm fired at its own minute, so that time has just passed
                    // and it moves to the same time tomorrow; no arrivals are fetched today.
                    if (!isAlarmToday(alarm)) {
                        AlarmsManager.shared().setAlarms();
                        return;
                    }
                }
                // The broadcast stays open until the fetch ends, so the device keeps running for it.
                final PendingResult pendingResult = goAsync();
                StopArrival.forStopAndLine(new String[]{fav.getStopId()}, fav.getLines(), new Callback<List<StopArrival>>() {
                    @Override
                    public void onResponse(List<StopArrival> arrivals) {
                        NotificationUtils.arrivalsNotificationWithStopButton(context, fav, arrivals, getStopPendingIntent(context, fav, alarmId));
                        // Each fetch re-arms a single one-shot alarm. A failed fetch posts nothing
                        // but still re-arms, so a brief outage doesn't end the 30-second cycle.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, getPendingIntent(context, fav, alarmId));
                        pendingResult.finish();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        LOG.e("Error getting times", e);
                        // This is the same re-arm as on success. Finishing the PendingResult in
                        // both callbacks is what lets the system end the broadcast opened by
                        // goAsync.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, getPendingIntent(context, fav, alarmId));
                        pendingResult.finish();
                    }
                });
            }
        }
        // Stop listening until the next alarm
        if (AlarmReceiver.ACTION_STOP.equals(intent.getAction())) {
            Favorite fav = Favorite.load(intent.getStringExtra(FAV_ID));
            if (fav == null) {
                NotificationUtils.clearNotification(context, Integer.valueOf(intent.getStringExtra(FAV_ID)));
                return;
            }
            int alarmId = intent.getIntExtra(ALARM_ID, -1);
            if (alarmId >= 0) {
                // Cancelling needs a PendingIntent equal to the armed one. getPendingIntent
                // rebuilds it with the same action and request code, so the pending 30-second
                // wake-up is dropped.
                alarmManager.cancel(getPendingIntent(context, fav, alarmId));
                NotificationUtils.clearNotification(context, Integer.valueOf(fav.getStopId()));
                AlarmsManager.shared().setAlarms(); // Set up alarms again
            }
        }
    }

    /**
     * The request code is the stop id, then "000", then the alarm id, parsed as an int: stop
     * "1234" with alarm 1 gives 12340001. Each favorite and alarm pair gets its own PendingIntent,
     * and FLAG_UPDATE_CURRENT swaps in fresh extras when one exists. A non-numeric stop id, or one
     * long enough to push the number past the int range, makes Integer.valueOf throw.
     */
    public static PendingIntent getPendingIntent(Context context, Favorite fav, int alarmId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(FAV_ID, fav.getStopId());
        intent.putExtra(ALARM_ID, alarmId);
        intent.setAction(ACTION);
        return PendingIntent.getBroadcast(context, Integer.valueOf(fav.getStopId() + "000" + alarmId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This shares the request code with getPendingIntent, but PendingIntent matching also compares
     * the action. ACTION_STOP therefore yields a separate PendingIntent, and cancelling one leaves
     * the other in place.
     */
    public static PendingIntent getStopPendingIntent(Context context, Favorite fav, int alarmId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(FAV_ID, fav.getStopId());
        intent.putExtra(ALARM_ID, alarmId);
        intent.setAction(ACTION_STOP);
        return PendingIntent.getBroadcast(context, Integer.valueOf(fav.getStopId() + "000" + alarmId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps today's Calendar weekday to the matching Alarm.Day and reports whether the alarm's day
     * set contains it. Any other weekday value gives false.
     */
    private boolean isAlarmToday(Alarm alarm) {
        boolean isToday;
        Calendar cal = Calendar.getInstance();
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                isToday = alarm.getDays().contains(Alarm.Day.SUNDAY);
                break;
            case Calendar.MONDAY:
                isToday = alarm.getDays().contains(Alarm.Day.MONDAY);
                break;
            case Calendar.TUESDAY:
                isToday = alarm.getDays().contains(Alarm.Day.TUESDAY);
                break;
            case Calendar.WEDNESDAY:
                isToday = alarm.getDays().contains(Alarm.Day.WEDNESDAY);
                break;
            case Calendar.THURSDAY:
                isToday = alarm.getDays().contains(Alarm.Day.THURSDAY);
                break;
            case Calendar.FRIDAY:
                isToday = alarm.getDays().contains(Alarm.Day.FRIDAY);
                break;
            case Calendar.SATURDAY:
                isToday = alarm.getDays().contains(Alarm.Day.SATURDAY);
                break;
            default:
                isToday = false;
        }
        return isToday;
    }
}
