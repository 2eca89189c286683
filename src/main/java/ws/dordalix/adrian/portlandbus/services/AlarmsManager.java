/*
 * Keeps one process-wide scheduler that turns each favorite's enabled alarms into one-shot
 * AlarmManager wake-ups aimed at AlarmReceiver, and also arms the getting-off reminder. init must
 * run before shared, which otherwise throws; init fetches the system AlarmManager and schedules
 * straight away. Alarms are armed for the next occurrence of their hour and minute whatever the
 * weekday, and AlarmReceiver drops any that fall on an unchosen day.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.AlarmManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import ws.dordalix.adrian.portlandbus.models.Alarm;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class AlarmsManager {
    private static final Logger LOG = Logger.forTag("AlarmsManager").andFeature(Logger.Feature.SERVICES);

    private static AlarmsManager mInstance;
    private Context mContext;
    private AlarmManager alarmManager;
    public static final int MAX_ALARMS = 2;

    private AlarmsManager() {
    }

    /**
     * Each call replaces the instance and reschedules all alarms.
     */
    public static AlarmsManager init(Context context) {
        mInstance = new AlarmsManager();
        mInstance.setContext(context);
        mInstance.init();
        return mInstance;
    }

    public static AlarmsManager shared() {
        if (mInstance != null) {
            return mInstance;
        } else {
            throw new IllegalStateException("AlarmsManager has not been initialized");
        }
    }


    private void init() {
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        setAlarms();
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Cancelling alarm ids 0 and 1 of every saved favorite first means a disabled alarm in those
     * slots loses its pending wake-up. The loop index becomes the alarm id inside the request
     * code, so alarm ids follow list order.
     */
    public void setAlarms() {
        removeAll();
        List<Favorite> favorites = Favorite.load();
        for (Favorite favorite : favorites) {
            LOG.d("Favorite for stop %s has %s alarms", favorite.getStopId(), favorite.getAlarms().size());
            for (int i = 0; i < favorite.getAlarms().size(); i++) {
                Alarm alarm = favorite.getAlarms().get(i);
                if (alarm.isEnabled()) {
                    // For example, at 14:00 an 08:30 alarm has already passed, so it moves to
                    // 08:30 tomorrow.
                    Calendar alarmDate = Calendar.getInstance();
                    alarmDate.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                    alarmDate.set(Calendar.MINUTE, alarm.getMinute());
                    alarmDate.set(Calendar.SECOND, 0);
                    alarmDate.set(Calendar.MILLISECOND, 0);

                    if (alarmDate.before(Calendar.getInstance())) {
                        alarmDate.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    LOG.d("Setting alarm for stop id %s at %s", favorite.getStopId(), new SimpleDateFormat("yyyy-MM-dd HH:mmZ").format(alarmDate.getTimeInMillis()));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), AlarmReceiver.getPendingIntent(mContext, favorite, i));
                }
            }
        }
    }

    public void removeAlarmForFav(Favorite fav) {
        // With MAX_ALARMS at 2, this cancels alarm ids 0, 1 and 2 for this favorite.
        for (int i = 0; i < MAX_ALARMS + 1; i++) {
            alarmManager.cancel(AlarmReceiver.getPendingIntent(mContext, fav, i));
        }
    }

    public void removeAll() {
        List<Favorite> favorites = Favorite.load();
        for (Favorite favorite : favorites) {
            // Covers alarm ids 0 and 1 for each favorite loaded at call time.
            for (int i = 0; i < MAX_ALARMS; i++) {
                alarmManager.cancel(AlarmReceiver.getPendingIntent(mContext, favorite, i));
            }
        }
    }

    public void setGettingOffAlarm(String routeId, String vehicleId, String stopId) {
        // A zero delay makes the alarm due at once, so the first check runs right away.
        setGettingOffAlarm(routeId, vehicleId, stopId, 0);
    }

    public void setGettingOffAlarm(String routeId, String vehicleId, String stopId, long timeMs) {
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMs, GettingOffAlarmReceiver.getPendingIntent(mContext, routeId, vehicleId, stopId));
    }
}
