/*
 * End-to-end Robolectric check-in flow on a nearby rail vehicle. A newly signed-up Parse user
 * opens the check-in screen from the main screen's floating button. The test reads the live
 * vehicle feed from the configured server, puts the device at one vehicle's position, and checks
 * that the nearby list is sorted by distance and shows that vehicle with a train icon. Confirming
 * stores a Checkin row for the user; the get-off screen then lists stops starting with the stored
 * next stop, and firing the scheduled alarm posts the arrival notification.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckinActivityTest {

  @Test public void checkInOnANearbyTrainAndGetWarnedBeforeTheChosenStop() throws Exception {
    ParseUser user = new ParseUser();
    // A nanoTime suffix gives each run a fresh username, so sign-up does not clash with accounts
    // left on the server by earlier runs.
    user.setUsername("u" + System.nanoTime());
    user.setPassword("secret");
    user.signUp();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.fab_checkin).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(CheckinActivity.class.getName(), intent.getComponent().getClassName());
    CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
    // Idling lets the check-in screen finish its startup work before a location is set.
    TestSupport.idle(300);

    // Stand where a Blue Line train is now.
    JSONArray vehicles = new JSONObject(new Scanner(new URL(PortlandBusApplication.setting(R.string.server_trimet_base)
        + "/v2/vehicles").openStream()).useDelimiter("\\A").next()).getJSONObject("resultSet").getJSONArray("vehicle");
    JSONObject vehicle = null;
    // The loop has no upper bound: it stops at the first vehicle with route number 100, and
    // getJSONObject throws a JSONException once i passes the array's end, which fails the test.
    for (int i = 0; vehicle == null; i++) {
      vehicle = vehicles.getJSONObject(i).getInt("routeNumber") == 100 ? vehicles.getJSONObject(i) : null;
    }
    String id = vehicle.getString("vehicleID");
    // Putting the device at the vehicle's own coordinates makes that vehicle's distance read
    // 0.0mi.
    TestSupport.setLocation(checkin, vehicle.getDouble("latitude"), vehicle.getDouble("longitude"));
    RecyclerView buses = checkin.findViewById(R.id.ac_buses);
    TestSupport.waitFor("the nearby vehicles", () -> buses.getChildCount() > 0);
    int mine = -1;
    double last = 0;
    for (int i = 0; i < buses.getChildCount(); i++) {
      String distance = ((TextView) buses.getChildAt(i).findViewById(R.id.aci_distance)).getText().toString();
      // The regex keeps only the number between ", " and "mi away", so "#3012, 0.4mi away" gives
      // 0.4.
      double miles = Double.parseDouble(distance.replaceAll(".*, (.*)mi away", "$1"));
      // last starts at 0, so the first row always passes; each later row must be no nearer than
      // the row before it.
      assertTrue("nearest first", miles >= last);
      last = miles;
      // mine ends at the last row showing this vehicle at zero distance and stays -1 if no row
      // matches.
      mine = distance.equals("#" + id + ", 0.0mi away") ? i : mine;
    }
    ImageView icon = buses.getChildAt(mine).findViewById(R.id.aci_icon);
    assertEquals(R.drawable.ic_train, shadowOf(icon.getDrawable()).getCreatedFromResId());

    buses.getChildAt(mine).performClick();
    AlertDialog sure = (AlertDialog) getLatestDialog();
    assertEquals("Checking you in, are you sure?", title(sure));
    sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The check-in finishes asynchronously, so the test waits for a second AlertDialog that is not
    // the confirmation.
    TestSupport.waitFor("the get-off question", () -> getLatestDialog() instanceof AlertDialog && getLatestDialog() != sure);
    AlertDialog warn = (AlertDialog) getLatestDialog();
    assertEquals("Cool, we got you there", title(warn));
    // Taking the first Checkin of this user is enough because the user was just created and has
    // only this one.
    ParseObject saved = ParseQuery.getQuery("Checkin").whereEqualTo("user", user).getFirst();
    assertEquals(vehicle.getLong("tripID"), saved.getLong("tripId"));
    assertEquals(100, saved.getInt("route"));

    warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.idle(100);
    assertTrue(checkin.isFinishing());
    CheckinGetoffActivity getoff = Robolectric.buildActivity(CheckinGetoffActivity.class,
        shadowOf(checkin).getNextStartedActivity()).setup().get();
    RecyclerView stops = getoff.findViewById(R.id.acgo_stops);
    TestSupport.waitFor("the stops ahead", () -> stops.getChildCount() > 0);
    // The second text of the top stop row must be "#" followed by the nextLocId saved with the
    // check-in.
    assertEquals("#" + saved.getLong("nextLocId"), TestSupport.texts(stops.getChildAt(0)).get(1));

    stops.getChildAt(stops.getChildCount() - 1).performClick();
    assertEquals("Nice!", title(getLatestDialog()));
    AlarmManager alarms = (AlarmManager) getoff.getSystemService(Context.ALARM_SERVICE);
    // Sending the scheduled alarm's PendingIntent directly delivers what the alarm would deliver,
    // without advancing the clock.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    NotificationManager notifications = (NotificationManager) getoff.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification id is "1010" followed by the vehicle id, parsed as an int; vehicle "301"
    // gives 1010301.
    int notificationId = Integer.valueOf("1010" + id);
    TestSupport.waitFor("the get-off notification", () -> shadowOf(notifications).getNotification(notificationId) != null);
    String text = shadowOf(notifications).getNotification(notificationId).extras.getString(Notification.EXTRA_TEXT);
    assertTrue(text, text.startsWith("Your bus will get to your destination in/at "));
  }

  /**
   * Returns the text of the dialog's view with id alertTitle; if that view is absent, findViewById
   * gives null and getText throws.
   */
  private static String title(Dialog dialog) {
    return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
  }
}
