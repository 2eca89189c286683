/*
 * Turns geofence events around favorite stops into arrival notifications. On entry, each
 * triggering fence's request id is taken as a stop id, and the matching favorite's arrivals are
 * fetched and posted with a track button. On exit, that stop's notification is cancelled. The
 * track button fires AlarmReceiver with alarm id 3, which skips the weekday check and starts the
 * 30-second refresh cycle. Both transitions log one analytics event per fence.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.NotificationUtils;
import ws.dordalix.adrian.portlandbus.utils.Utils;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

/**
 * Listener for geofence transition changes.
 * <p/>
 * Receives geofence transition events from Location Services in the form of an Intent
 * containing the transition type and geofence id(s) that triggered the transition. Creates a
 * notification as the output.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "geofence-transitions-service";
    private static final Logger LOG = Logger.forTag("GeofenceTransitionsIntentService").andFeature(Logger.Feature.SERVICES);

    /**
     * Sets an identifier for the service
     */
    public GeofenceTransitionsIntentService() {
        // The name labels the worker thread IntentService creates.
        super(TAG);
    }

    /**
     * Handles incoming intents
     *
     * @param intent sent by Location Services
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The application context, not the service, is captured for the arrival callback.
        final Context context = getApplicationContext();
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Without a connection an enter is dropped and no retry is scheduled; an exit needs none.
        if (Utils.hasConnection(this) || geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            if (geofencingEvent.hasError()) {
                LOG.e("Error handling intent %s", geofencingEvent.getErrorCode());
                return;
            }
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                for (Geofence fence : triggeringGeofences) {
                    final String stopId = fence.getRequestId();
                    final Favorite fav = Favorite.load(stopId);
                    // Each triggering fence is handled on its own. A fence with no saved favorite
                    // posts nothing and logs no event.
                    if (fav != null) {
                        StopArrival.forStopAndLine(new String[]{stopId}, fav.getLines(), new Callback<List<StopArrival>>() {
                            @Override
                            public void onResponse(List<StopArrival> arrivals) {
                                // Alarm id 3 marks the request as coming from a geofence: for stop
                                // "1234" the request code is 12340003. When tapped, AlarmReceiver
                                // skips isAlarmToday and refreshes every 30 seconds until stopped.
                                NotificationUtils.arrivalsNotificationWithTrackButton(context, fav, arrivals, AlarmReceiver.getPendingIntent(context, fav, 3));
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // A failed fetch is only logged; nothing is rescheduled here.
                                LOG.e("Error retrieving times", e);
                            }
                        });
                        Answers.getInstance().logCustom(new CustomEvent("GeoFenceEnter")
                                .putCustomAttribute("stopId", stopId));
                    }
                }
            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                for (Geofence fence : triggeringGeofences) {
                    // The notification id is the request id parsed as an int, the same stop-id key
                    // AlarmReceiver clears. A non-numeric request id would make Integer.valueOf
                    // throw.
                    mNotificationManager.cancel(Integer.valueOf(fence.getRequestId()));
                    Answers.getInstance().logCustom(new CustomEvent("GeoFenceExit")
                            .putCustomAttribute("stopId", fence.getRequestId()));
                }
            } else {
                // Any transition other than enter or exit is only logged.
                LOG.e("Invalid type: %s", geofenceTransition);
            }
        }
    }

}
