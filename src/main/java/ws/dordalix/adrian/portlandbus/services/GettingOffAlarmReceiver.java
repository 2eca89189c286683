/*
 * Runs the getting-off reminder for one vehicle on one route toward one stop. Each ACTION
 * broadcast fetches arrivals for that stop and route, updates a notification keyed by the vehicle,
 * and asks AlarmsManager to fire again in 60 seconds. This repeats until the vehicle is under
 * three minutes out. Having no connection or a failed fetch still posts a notification and
 * re-arms, so the loop survives outages. ACTION_STOP, from the notification's stop button, cancels
 * the pending alarm and clears the notification.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Dates;
import ws.dordalix.adrian.portlandbus.utils.NotificationUtils;
import ws.dordalix.adrian.portlandbus.utils.Utils;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class GettingOffAlarmReceiver extends BroadcastReceiver {
    private static final Logger LOG = Logger.forTag("GettingOffAlarmReceiver").andFeature(Logger.Feature.SERVICES);
    public static final String ACTION = "portlandbus.GETOFFALARM";
    public static final String ACTION_STOP = "portlandbus.GETOFFALARM_STOP";

    private static final long WARN_ME_INTERVAL = 1000 * 60 * 3; // will warn me if I'm within 3 minutes away

    public static final String PARAM_STOP_ID = "STOP_ID";
    public static final String PARAM_ROUTE_ID = "ROUTE_ID";
    public static final String PARAM_VEHICLE_ID = "VEHICLE_ID";

    public GettingOffAlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        LOG.d("Got an intent with action %s", intent.getAction());

        // The extras are read before the action check because the stop branch also needs them to
        // rebuild the matching PendingIntent.
        final String routeId = intent.getStringExtra(PARAM_ROUTE_ID);
        final String vehicleId = intent.getStringExtra(PARAM_VEHICLE_ID);
        final String stopId = intent.getStringExtra(PARAM_STOP_ID);

        if (GettingOffAlarmReceiver.ACTION.equals(intent.getAction())) {
            // Any missing extra is reported to Crashlytics and the loop ends here, since no alarm
            // is re-armed.
            if (routeId == null || vehicleId == null || stopId == null) {
                Crashlytics.logException(new IllegalStateException("We are missing something! RouteId: " + routeId + ", VehicleId: " + vehicleId + ", StopId: " + stopId));
                return;
            }

            // When offline, the fetch is skipped and the notification explains the wait while
            // keeping its stop button.
            if (!Utils.isConnected(context)) {
                NotificationUtils.getoffNotification(
                        context,
                        getId(vehicleId),
                        "No connection",
                        "I can't access the network so I was not able to get times. Do not worry, I'll keep trying.",
                        false,
                        getStopPendingIntent(context, routeId, vehicleId, stopId));
                // fire alarm in a minute
                AlarmsManager.shared().setGettingOffAlarm(routeId, vehicleId, stopId, 60000);
                return;
            }

            StopArrival.forStopAndLine(new String[]{stopId}, new String[]{routeId}, new Callback<List<StopArrival>>() {
                @Override
                public void onResponse(List<StopArrival> arrivals) {
                    boolean busShown = false;
                    for (StopArrival arrival : arrivals) {
                        // Only the tracked vehicle counts. Several entries for it overwrite one
                        // notification in turn, since they share getId(vehicleId).
                        if (arrival.getVehicleId().equals(vehicleId)) {
                            // WARN_ME_INTERVAL is 180000 ms. An arrival 120000 ms away posts the
                            // final sticky notice, while one 240000 ms away posts a regular update
                            // and the loop goes on.
                            long time = Dates.getTimeFromMillis(arrival);
                            // mark your notification as Sticky if arriving
                            if (time < WARN_ME_INTERVAL) {
                                // This notice carries no stop intent. The return also skips any
                                // later entries in the list along with the re-arm.
                                NotificationUtils.getoffNotification(context, getId(vehicleId), "Get ready!", "Your bus will get to your destination in/at " + Dates.getTimeFrom(arrival), true, null);
                                // stop checking once it hits low time
                                return;
                            } else {
                                NotificationUtils.getoffNotification(context, getId(vehicleId), arrival.getShortSign(), "Your bus will get to your destination in/at " + Dates.getTimeFrom(arrival), false, getStopPendingIntent(context, routeId, vehicleId, stopId));
                                busShown = true;
                            }
                        }
                    }
                    // busShown stays false when the vehicle does not appear in the reply, so a
                    // placeholder keeps the notification current and the loop continues.
                    if (!busShown) {
                        // show an indeterminate message
                        NotificationUtils.getoffNotification(context, getId(vehicleId), "Checking times for " + "vehicle #" + vehicleId, "I couldn't find a time of arrival... yet. I'll keep checking", false, getStopPendingIntent(context, routeId, vehicleId, stopId));
                    }
                    // fire alarm in a minute
                    AlarmsManager.shared().setGettingOffAlarm(routeId, vehicleId, stopId, 60000);
                }

                @Override
                public void onFailure(Exception e) {
                    LOG.e("Error retrieving times", e);
                    NotificationUtils.getoffNotification(
                            context,
                            getId(vehicleId),
                            "No connection",
                            "I can't access the network so I was not able to get times. Do not worry, I'll keep trying.",
                            false,
                            getStopPendingIntent(context, routeId, vehicleId, stopId));
                    // fire alarm in a minute
                    AlarmsManager.shared().setGettingOffAlarm(routeId, vehicleId, stopId, 60000);
                }
            });
        }
        // Stop listening until the next alarm
        if (GettingOffAlarmReceiver.ACTION_STOP.equals(intent.getAction())) {
            // Cancelling works because getPendingIntent rebuilds an intent with the same action
            // and request code as the armed alarm; the extras do not take part in matching.
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getPendingIntent(context, routeId, vehicleId, stopId));
            NotificationUtils.clearNotification(context, getId(vehicleId));
        }
    }

    public static PendingIntent getPendingIntent(Context context, String routeId, String vehicleId, String stopId) {
        Intent intent = new Intent(context, GettingOffAlarmReceiver.class);
        intent.putExtra(PARAM_ROUTE_ID, routeId);
        intent.putExtra(PARAM_STOP_ID, stopId);
        intent.putExtra(PARAM_VEHICLE_ID, vehicleId);
        intent.setAction(ACTION);
        // The request code is getId(vehicleId), so each vehicle has one alarm slot. A newer
        // reminder for the same vehicle replaces the extras of an older one through
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(context, getId(vehicleId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getStopPendingIntent(Context context, String routeId, String vehicleId, String stopId) {
        Intent intent = new Intent(context, GettingOffAlarmReceiver.class);
        intent.putExtra(PARAM_ROUTE_ID, routeId);
        intent.putExtra(PARAM_STOP_ID, stopId);
        intent.putExtra(PARAM_VEHICLE_ID, vehicleId);
        intent.setAction(ACTION_STOP);
        // This uses the same request code as getPendingIntent, but the ACTION_STOP action makes it
        // a distinct PendingIntent.
        return PendingIntent.getBroadcast(context, getId(vehicleId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Prefixes "1010" to the vehicle id and parses the result: vehicle "345" gives 1010345. This
     * int is both the notification id and the request code. A non-numeric id, or one long enough
     * to exceed the int range, makes Integer.valueOf throw.
     */
    private static int getId(String vehicleId) {
        return Integer.valueOf("1010" + vehicleId);
    }
}
