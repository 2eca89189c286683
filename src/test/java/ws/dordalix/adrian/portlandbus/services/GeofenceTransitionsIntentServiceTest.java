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
import ws.dordalix.adrian.portlandbus.models.Favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  @Test public void enteringAFavouritesFenceNotifiesItsArrivalsAndLeavingRemovesThem() throws Exception {
    Favorite fav = new Favorite();
    fav.setStopId("8334");
    fav.setOriginalName("Pioneer Square North MAX Station");
    fav.setLines(new String[]{"90"});
    fav.setOriginalLines(new String[]{"90", "100"});
    fav.setLocation(new LatLng(45.5192, -122.6794));
    fav.save();
    TestSupport.idle(200);

    TestSupport.setLocation(app, 45.5201, -122.6794);
    Intent enter = shadowOf(app).getNextStartedService();
    System.out.println("ENTER " + enter + " " + (enter == null ? null : enter.getExtras()));
    handle(enter);
    TestSupport.waitFor("the arrivals notification", () -> shadowOf(notifications).getNotification(8334) != null);
    Notification n = shadowOf(notifications).getNotification(8334);
    System.out.println("TITLE " + n.extras.get(Notification.EXTRA_TITLE) + " TEXT " + n.extras.get(Notification.EXTRA_TEXT));
    for (Notification.Action a : n.actions) System.out.println("ACTION " + a.title);

    n.actions[n.actions.length - 1].actionIntent.send();
    TestSupport.idle(1500);
    n = shadowOf(notifications).getNotification(8334);
    System.out.println("TITLE " + n.extras.get(Notification.EXTRA_TITLE) + " TEXT " + n.extras.get(Notification.EXTRA_TEXT) + " ongoing " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0));
    for (Notification.Action a : n.actions) System.out.println("ACTION " + a.title);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    System.out.println("ALARM " + (shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()));

    TestSupport.setLocation(app, 45.5300, -122.6794);
    Intent exit = shadowOf(app).getNextStartedService();
    System.out.println("EXIT " + exit + " " + (exit == null ? null : exit.getExtras()));
    handle(exit);
    assertNull(shadowOf(notifications).getNotification(8334));
  }

  private void handle(Intent intent) throws Exception {
    GeofenceTransitionsIntentService service =
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().get();
    java.lang.reflect.Method m = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    m.setAccessible(true);
    m.invoke(service, intent);
  }
}
