/*
 * Tests the get-off alarm end to end: fire sets it through AlarmsManager, sends its pending intent
 * at once and waits for the notification whose id is 1010 followed by the vehicle id. arrivalDueIn
 * reads live arrivals from the server in the server_trimet_base setting, so which vehicle is used
 * depends on what is running when the test runs, and a test fails when none is due in its window.
 * The cases cover an arrival under three minutes, a farther one with its Stop action, and offline
 * or unknown-stop failures that retry a minute on.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.util.Scanner;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GettingOffAlarmReceiverTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  @Test public void withinThreeMinutesItSaysGetReadyAndStopsChecking() throws Exception {
    // Due in 20 to 150 s, under three minutes, so no repeat alarm and no actions are expected.
    JSONObject arrival = arrivalDueIn(20, 150);
    Notification n = fire(arrival.getString("route"), arrival.getString("vehicleID"), arrival.getString("locid"));
    assertEquals("Get ready!", n.extras.getString(Notification.EXTRA_TITLE));
    assertNull(n.actions);
    assertNull(shadowOf(alarms).getNextScheduledAlarm());
  }

  @Test public void fartherAwayItRepeatsEveryMinuteUntilStopped() throws Exception {
    // Due in 240 to 3000 s, beyond three minutes, so the notification stays ongoing and checks
    // again.
    JSONObject arrival = arrivalDueIn(240, 3000);
    String vehicle = arrival.getString("vehicleID");
    Notification n = fire(arrival.getString("route"), vehicle, arrival.getString("locid"));
    assertEquals(arrival.getString("shortSign"), n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches("Your bus .* in/at \\d+ minutes"));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertRetryInAMinute();

    assertEquals("Stop", n.actions[0].title);
    n.actions[0].actionIntent.send();
    TestSupport.idle(100);
    assertNull(shadowOf(notifications).getNotification(Integer.valueOf("1010" + vehicle)));
    assertNull(shadowOf(alarms).getNextScheduledAlarm());
  }

  @Test public void offlineOrOnAnErrorItSaysNoConnectionAndRetries() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Kept to restore the real network for the second case.
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    assertEquals("No connection", fire("100", "201", "8347").extras.getString(Notification.EXTRA_TITLE));
    assertRetryInAMinute();

    // Online, but the server does not know the stop, so there are no arrivals to read.
    shadowOf(connectivity).setActiveNetworkInfo(online);
    // A new vehicle id gives a new notification id, 1010202 rather than 1010201, so the wait
    // cannot be met by the first case's notification.
    assertEquals("No connection", fire("100", "202", "1").extras.getString(Notification.EXTRA_TITLE));
    assertRetryInAMinute();
  }

  /** Sets the alarm as CheckinGetoffActivity does, fires it and gives the vehicle's notification. */
  private Notification fire(String route, String vehicle, String stop) throws Exception {
    AlarmsManager.shared().setGettingOffAlarm(route, vehicle, stop);
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    // Vehicle 201 gives id 1010201.
    int id = Integer.valueOf("1010" + vehicle);
    TestSupport.waitFor("the get-off notification", () -> shadowOf(notifications).getNotification(id) != null);
    return shadowOf(notifications).getNotification(id);
  }

  private void assertRetryInAMinute() {
    long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    // Retries are a minute apart; 50 s as lower bound leaves room for the time spent firing and
    // waiting.
    assertTrue("next in " + next, next > 50000 && next <= 60000);
  }

  /** A vehicle's arrival at a stop of line 100 or 15 due in the given seconds, from the server. */
  private static JSONObject arrivalDueIn(int fromSeconds, int toSeconds) throws Exception {
    String stops = "9821,9969,10120,10118,9758,8334,8336,8340,8341,8344,8347,8359,8360,8361,8362,8338,8343,"
        + "9757,10117,10121,9970,9822,7169,7157,7165,6499,4016,4523,4540,4571,8370,8371,4572,4541,4524,4017,"
        + "6500,7166,7158,7170";
    // Delimiter \A makes the whole response one token, read in a single next().
    JSONArray arrivals = new JSONObject(new Scanner(new URL(PortlandBusApplication.setting(R.string.server_trimet_base)
        + "/V1/arrivals?locIDs=" + stops + "&json=true").openStream()).useDelimiter("\\A").next())
        .getJSONObject("resultSet").getJSONArray("arrival");
    for (int i = 0; i < arrivals.length(); i++) {
      // estimated is in epoch milliseconds; when it is missing optLong gives 0, so due is far
      // negative and the arrival is skipped.
      long due = (arrivals.getJSONObject(i).optLong("estimated") - System.currentTimeMillis()) / 1000;
      // Only arrivals with a vehicle id count, as the alarm and notification id are built from it;
      // both bounds are strict.
      if (arrivals.getJSONObject(i).has("vehicleID") && due > fromSeconds && due < toSeconds) {
        return arrivals.getJSONObject(i);
      }
    }
    throw new AssertionError("No vehicle due in " + fromSeconds + "-" + toSeconds + " s");
  }
}
