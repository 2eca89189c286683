/*
 * Tests a favourite's alarms and the notifications they post. The fields wrap the application's
 * alarm and notification managers in Robolectric shadows. This lets the tests read scheduled
 * alarms, fire them and inspect posted notifications, which are looked up under the stop number
 * 8334. The first test opens the alarm screen from the favourites list. It adds a daily alarm,
 * fires it, checks the repeating arrival notification, then stops it and also starts and stops
 * manual tracking. The second test checks the limit of two alarms per stop and that edits in each
 * row change only that row's alarm. favorite seeds the stop, and open and pickTime drive the
 * screen and the time dialog.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Date;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.models.Alarm;
import ws.dordalix.adrian.portlandbus.models.Favorite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A favourite's alarms and the arrival notifications they post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NotificationsActivityTest {

  /**
   * Instance fields are built again for each test, so each test sees the application and shadows
   * of its own Robolectric environment.
   */
  private final Context app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  private final ShadowNotificationManager notifications =
      shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

  @Test public void anAlarmPostsTheChosenLinesArrivalsEvery30SecondsUntilStopped() throws Exception {
    favorite();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    final RecyclerView home = (RecyclerView) main.findViewById(R.id.ff_favorites);
    TestSupport.waitFor("the favourite", () -> TestSupport.texts(home).contains("Work"));
    // A long-click on the favourite opens a dialog whose first item leads to the alarm screen.
    home.findViewById(R.id.ffi_container).performLongClick();
    shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    Intent started;
    // Other activities may have been started first, so intents are taken in order until
    // NotificationsActivity's. If none comes, started becomes null and the loop fails.
    do {
      started = shadowOf(main).getNextStartedActivity();
    } while (!started.getComponent().getClassName().equals(NotificationsActivity.class.getName()));
    NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, started).setup().get();

    shadowOf(activity).clickMenuItem(R.id.action_addalarm);
    pickTime(17, 5);
    // The time list shows 17:05 in 12-hour form as "05:05 PM", followed by the seven day toggles.
    assertEquals(Arrays.asList("05:05 PM", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"),
        TestSupport.texts(activity.findViewById(R.id.an_alarms)));
    ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
    // Date.toString renders local time as " HH:mm:ss ", so the check ties the trigger to 17:05:00
    // on the device clock.
    assertTrue(new Date(daily.getTriggerAtMs()).toString().contains(" 17:05:00 "));

    alarms.fireAlarm(daily);
    TestSupport.waitFor("the notification", () -> notifications.getNotification(8334) != null);
    Notification notification = notifications.getNotification(8334);
    assertEquals("Work", notification.extras.getString(Notification.EXTRA_TITLE));
    CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    // The favourite keeps only line "90" of its original "90" and "100", so exactly one text line
    // appears, for the MAX Red Line.
    assertTrue(lines.length == 1 && lines[0].toString().startsWith("MAX Red Line: "));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    Notification.Action stop = notification.actions[notification.actions.length - 1];
    assertEquals("Stop", stop.title);
    // Some time passes between scheduling the repeat and this check, so the delay must be over 25
    // s and at most 30 s.
    long again = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    assertTrue(again > 25000 && again <= 30000);

    stop.actionIntent.send();
    TestSupport.waitFor("the notification to go", () -> notifications.getAllNotifications().isEmpty());
    // After Stop the next alarm is the daily one again, with the same trigger time as before it
    // fired.
    assertEquals(daily.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

    // Manual tracking posts the same notification id; its dialog's negative button ends tracking
    // and clears the notification, leaving only the daily alarm scheduled.
    shadowOf(activity).clickMenuItem(R.id.action_starttracking);
    TestSupport.waitFor("tracking", () -> notifications.getNotification(8334) != null);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    TestSupport.waitFor("tracking to stop", () -> notifications.getAllNotifications().isEmpty());
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test public void eachRowSavesAndReschedulesItsOwnAlarmAndAThirdIsRefused() throws Exception {
    Favorite fav = favorite();
    // Two stored alarms already fill the limit, so the menu's add action only shows the refusal
    // text.
    fav.addAlarm(new Alarm());
    fav.addAlarm(new Alarm());
    NotificationsActivity activity = open();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.an_alarms);
    shadowOf(activity).clickMenuItem(R.id.action_addalarm);
    assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
        .contains("You can only have 2 alarms for each stop"));

    // Turning off row 1's switch leaves one scheduled alarm, row 0's. The idles let each row's
    // change finish before the next click.
    list.getChildAt(1).findViewById(R.id.ani_switch).performClick();
    assertEquals(1, alarms.getScheduledAlarms().size());
    TestSupport.idle(500);
    list.getChildAt(0).findViewById(R.id.ani_toggle_mon).performClick();
    TestSupport.idle(500);
    list.getChildAt(0).findViewById(R.id.ani_time).performClick();
    pickTime(6, 15);
    // The favourite is loaded again from storage, so the checks prove the edits were saved. Row 0
    // changed its time and lost Monday, while row 1 is disabled and keeps Monday.
    Alarm first = Favorite.load("8334").getAlarms().get(0);
    Alarm second = Favorite.load("8334").getAlarms().get(1);
    assertArrayEquals(new Object[]{6, 15, false}, new Object[]{first.getHour(), first.getMinute(), first.getDays().contains(Alarm.Day.MONDAY)});
    assertArrayEquals(new Object[]{false, true}, new Object[]{second.isEnabled(), second.getDays().contains(Alarm.Day.MONDAY)});
    assertTrue(new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()).toString().contains(" 06:15:00 "));
  }

  /**
   * Saves stop 8334 under the name "Work" and returns it so a test can add alarms to it; the alarm
   * screen and the alarm rows read this stop.
   */
  private static Favorite favorite() {
    Favorite fav = new Favorite();
    fav.setStopId("8334");
    fav.setName("Work");
    fav.setOriginalName("Pioneer Square North MAX Station");
    fav.setLocation(new LatLng(45.5192, -122.6794));
    fav.setLines(new String[]{"90"});
    fav.setOriginalLines(new String[]{"90", "100"});
    fav.save();
    return fav;
  }

  private NotificationsActivity open() {
    return Robolectric.buildActivity(NotificationsActivity.class, NotificationsActivity.intent(app, "8334")).setup().get();
  }

  /**
   * Expects the most recent dialog to be a TimePickerDialog. It sets the time, confirms, and idles
   * so the save and the rescheduling can run.
   */
  private static void pickTime(int hour, int minute) {
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(hour, minute);
    picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    TestSupport.idle(300);
  }
}
