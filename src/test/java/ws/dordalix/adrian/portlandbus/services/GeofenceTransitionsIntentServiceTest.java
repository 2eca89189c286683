/*
 * Follows one favourite from saving to its geofence notifications: the favourite is saved through
 * AddFavoriteEvent after a stop screen is set up, a GPS fix 100 m from the stop leads to
 * GeofenceTransitionsIntentService being started, and runTransition runs that service by hand. The
 * test checks the arrivals notification, taps Track times for an ongoing one refreshed by an
 * alarm, then moves 300 m away and expects the notification gone. All notifications are found
 * under id 8334, the stop id.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.events.AddFavoriteEvent;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.ui.StopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {

  private static final double LAT = 45.5192;
  private static final double LNG = -122.6794;
  /** Degrees of latitude in a meter. */
  private static final double METER = 1 / 111195.0;

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  @Test public void nearAFavouriteItsArrivalsAreNotifiedUntilTheUserLeaves() {
    // The application's GeofenceManager connects with no favourites, so no fences yet.
    TestSupport.idle(200);
    Robolectric.buildActivity(StopActivity.class,
        StopActivity.intent(app, "8334", "Pioneer Square North MAX Station")).setup();
    Favorite fav = new Favorite();
    fav.setStopId("8334");
    fav.setOriginalName("Pioneer Square North MAX Station");
    fav.setLines(new String[]{"90"});
    fav.setOriginalLines(new String[]{"90", "100"});
    fav.setLocation(new LatLng(LAT, LNG));
    // Saved through the app, as the stop screen's Add Favorite does: its fence (150 m by default)
    // is registered at once.
    AddFavoriteEvent.fav(fav).post();
    TestSupport.idle(200);

    // 100 m north lies inside the 150 m fence, so this is an entering transition.
    runTransition(100);
    TestSupport.waitFor("the arrivals notification", () -> shadowOf(notifications).getNotification(8334) != null);
    Notification notification = shadowOf(notifications).getNotification(8334);
    assertEquals("Pioneer Square North MAX Station", notification.extras.getString(Notification.EXTRA_TITLE));
    String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    assertTrue(text, text.startsWith("MAX Red Line: ") && !text.contains("Blue"));
    Notification.Action track = notification.actions[0];
    assertEquals("Track times", track.title);

    // Track times: arrivals every 30 s in an ongoing notification with Stop.
    try {
      // send throws a checked exception, turned into a test failure here.
      track.actionIntent.send();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    TestSupport.waitFor("the tracking notification",
        () -> (shadowOf(notifications).getNotification(8334).flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Stop", shadowOf(notifications).getNotification(8334).actions[0].title);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Refreshes are 30 s apart; the lower bound of 20 s leaves room for the time the waits took.
    long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    assertTrue("next in " + next, next > 20000 && next <= 30000);

    // 300 m is outside the fence, so the exit removes the notification.
    runTransition(300);
    assertNull(shadowOf(notifications).getNotification(8334));
  }

  /**
   * Gives the platform a location this many meters north of the stop and runs the service the
   * geofencing stand-in started, as the platform would.
   */
  private void runTransition(double meters) {
    // 100 m times 1/111195 is about 0.0009 degree of latitude.
    TestSupport.setLocation(app, LAT + meters * METER, LNG);
    TestSupport.idle(100);
    // The fence's service start is recorded rather than run; none means no fence fired.
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull("no fence fired", intent);
    assertEquals(GeofenceTransitionsIntentService.class.getName(), intent.getComponent().getClassName());
    // Calling onHandleIntent directly runs the service on this thread, so its effects can be
    // checked at once.
    Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().get()
        .onHandleIntent(intent);
  }
}
