/*
 * Builds and posts high-priority notifications: a plain title-and-body one under a caller-chosen
 * id, and one for a favourite stop that groups upcoming arrival times by route. Both open
 * MainActivity when tapped. Both add a tickets action whenever Utils.trimetTicketsPendingIntent
 * returns non-null. The two arrivals wrappers differ only in their extra button and whether the
 * notification is ongoing. The arrivals notification is posted under the favourite's stop id, so
 * clearNotification needs that same value to remove it.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.ui.MainActivity;

public class NotificationUtils {

    public static void clearNotification(final Context context, final int notificationId) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notificationId);
    }

    /**
     * The notification is never auto-cancelled. A non-null pendingIntentStop also makes it
     * ongoing, so it can't be swiped away and stays until it is cancelled by notificationId.
     */
    public static void getoffNotification(final Context context, final int notificationId, final String title, final String body, final boolean vibrate, PendingIntent pendingIntentStop) {
        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // Request code 0 and no flags, with an intent that carries no extras, so every
        // notification here points at the same activity PendingIntent.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder
                .setSmallIcon(R.drawable.ic_bus)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntentMain);

        PendingIntent pi = Utils.trimetTicketsPendingIntent(context);
        if (pi != null) {
            mBuilder.addAction(R.drawable.ic_tickets, "TriMet Tix", Utils.trimetTicketsPendingIntent(context));
        }
        if (pendingIntentStop != null) {
            mBuilder.setOngoing(true);
            mBuilder.addAction(R.drawable.ic_stop, "Stop", pendingIntentStop);
        }
        if (vibrate) {
            // Default sound and vibration are set only when asked for. Without them nothing beyond
            // the high priority draws attention.
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under an id that is already shown replaces that notification in place.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    public static void arrivalsNotificationWithStopButton(Context context, Favorite fav, List<StopArrival> response, PendingIntent pendingIntentStop) {
        // Ongoing, so it can't be swiped away, and its button stops the tracking.
        arrivalsNotification(context, fav, response, "Stop", R.drawable.ic_stop, pendingIntentStop, true);
    }

    public static void arrivalsNotificationWithTrackButton(Context context, Favorite fav, List<StopArrival> response, PendingIntent pendingIntentTrack) {
        // Dismissible, with a button that starts tracking.
        arrivalsNotification(context, fav, response, "Track times", R.drawable.ic_play, pendingIntentTrack, false);
    }

    /**
     * Builds one line per route and shows them in inbox style when expanded and as joined text
     * when collapsed. An empty response yields no lines and empty content text.
     */
    public static void arrivalsNotification(final Context context, final Favorite fav, List<StopArrival> response, String actionName, int actionIcon, PendingIntent actionIntent, boolean onGoing) {
        Map<String, String> arrivals = new HashMap<>();
        // Each arrival appends ", " plus its short time to its route's entry. Example: two
        // arrivals on route 90 with times A and B give the value ", A, B".
        for (StopArrival stopArrival : response) {
            if (arrivals.get(stopArrival.getRouteId()) == null) {
                arrivals.put(stopArrival.getRouteId(), "");
            }
            arrivals.put(stopArrival.getRouteId(), arrivals.get(stopArrival.getRouteId()) + ", " + Dates.getTimeShortFrom(stopArrival));
        }

        // each value starts with ", ", which is stripped below
        List<String> notificationDetails = new ArrayList<>();
        // HashMap iteration order decides line order, so lines are sorted neither by route nor by
        // time.
        for (Map.Entry<String, String> arrivalEntry : arrivals.entrySet()) {
            if (Strings.getNameForLine(arrivalEntry.getKey()) != null) {
                notificationDetails.add(Strings.getNameForLine(arrivalEntry.getKey()) + ": " + arrivalEntry.getValue().substring(2));
            } else {
                notificationDetails.add("Line " + arrivalEntry.getKey() + ": " + arrivalEntry.getValue().substring(2));
            }
        }

        String notificationTitle = fav.getName();
        // A blank custom name falls back to the favourite's original name.
        if (Strings.isTrimmedNullOrEmpty(notificationTitle)) {
            notificationTitle = fav.getOriginalName();
        }

        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        StringBuilder notificationText = new StringBuilder();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (String notificationDetail : notificationDetails) {
            inboxStyle.addLine(notificationDetail);
            notificationText.append(notificationDetail).append("\n");
        }
        mBuilder
                .setSmallIcon(R.drawable.ic_bus)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setStyle(inboxStyle)
                .setOngoing(onGoing)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText.toString())
                .setContentIntent(pendingIntentMain);

        PendingIntent pi = Utils.trimetTicketsPendingIntent(context);
        if (pi != null) {
            mBuilder.addAction(R.drawable.ic_tickets, "TriMet Tix", Utils.trimetTicketsPendingIntent(context));
        }
        // The extra action is added only with a non-negative icon, a non-empty label and a
        // non-null intent. Otherwise just the tickets action, if any, is shown.
        if (actionIcon >= 0 && ! Strings.isNullOrEmpty(actionName) && actionIntent != null) {
            mBuilder.addAction(actionIcon, actionName, actionIntent);
        }
        mBuilder.setAutoCancel(false);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stop id doubles as the notification id, so a later call for the same stop replaces
        // this notification.
        mNotificationManager.notify(Integer.valueOf(fav.getStopId()), mBuilder.build());
    }
}
