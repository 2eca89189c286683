/*
 * Tests scheduling of favourites' alarms with the platform's AlarmManager, read through
 * Robolectric's ShadowAlarmManager, and what AlarmReceiver does when one fires. The helpers save
 * favourites whose alarms take the hour and minute of a time stamp;
 * AlarmsManager.shared().setAlarms() then schedules them, and pending intents from
 * AlarmReceiver.getPendingIntent start a fetch. The retry test adds a failing interceptor to the
 * app's shared HTTP client by reflection and removes it in finally, so later tests get the client
 * as it was.
 */
package ws.dordalix.adrian.portlandbus.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.models.Alarm;
import ws.dordalix.adrian.portlandbus.models.Favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** When alarms are set with the platform, and the days they go off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

  private static final long HOUR = AlarmManager.INTERVAL_HOUR;
  private final Context app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

  @Test public void enabledAlarmsAreSetAtTheNextStartOfTheirMinuteAndGoWithTheirFavorite() {
    long now = System.currentTimeMillis();
    // One enabled alarm an hour back and one an hour ahead; the one already past this day has to
    // go to the next day.
    Favorite fav = favorite("8334", alarm(now - HOUR, true), alarm(now + HOUR, true));
    favorite("8336", alarm(now + 2 * HOUR, false));
    AlarmsManager.shared().setAlarms();

    List<Long> times = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
      times.add(scheduled.getTriggerAtMs());
    }
    Collections.sort(times);
    long minute = 60 * 1000;
    // Alarms keep only hour and minute, so triggers fall at the start of a minute: with now at
    // 1,000,090,000 ms the alarm ahead fires at 1,003,680,000, and the one behind at its minute
    // start plus 24 hours.
    assertEquals(Arrays.asList((now + HOUR) / minute * minute, (now - HOUR) / minute * minute + 24 * HOUR), times);
    fav.remove();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void onADayNotChosenNothingIsPostedAndTheAlarmWaitsForItsNextTime() throws Exception {
    // Calendar counts Sunday as 1 to Saturday as 7; adding 5 modulo 7 gives Monday 0 and Sunday 6,
    // the index into Alarm.Day.
    Alarm.Day today = Alarm.Day.values()[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7];
    Alarm alarm = alarm(System.currentTimeMillis() + HOUR, true);
    alarm.getDays().remove(today);
    favorite("8334", alarm);
    AlarmsManager.shared().setAlarms();
    long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    // Fired at once rather than at its time; the alarm leaves out today, so nothing may be posted
    // and the next trigger must stay.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    TestSupport.idle(1000);
    assertEquals(0, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
    assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  /** An answer with an error (no such stop) or an error status (500) still brings a try 30 s on. */
  @Test public void aFailedFetchIsTriedAgainInThirtySeconds() throws Exception {
    long start = System.currentTimeMillis();
    AlarmReceiver.getPendingIntent(app, favorite("99999"), 3).send();
    TestSupport.waitFor("the first retry", () -> alarms.getScheduledAlarms().size() == 1);
    Field field = PortlandBusApplication.class.getDeclaredField("httpClient");
    field.setAccessible(true);
    OkHttpClient client = (OkHttpClient) field.get(null);
    Interceptor failing = chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
        .code(500).body(ResponseBody.create(null, "")).build();
    // Every call now gets a 500 with an empty body without reaching the server.
    client.interceptors().add(failing);
    try {
      AlarmReceiver.getPendingIntent(app, favorite("8334"), 3).send();
      TestSupport.waitFor("the second retry", () -> alarms.getScheduledAlarms().size() == 2);
    } finally {
      client.interceptors().remove(failing);
    }
    for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
      // Each retry is set 30 s after some moment between start and now, so its trigger must fall
      // in that window shifted by 30 s.
      assertTrue(scheduled.getTriggerAtMs() >= start + 30000 && scheduled.getTriggerAtMs() <= System.currentTimeMillis() + 30000);
    }
  }

  /**
   * Seconds are dropped here, which is why the expected triggers above are rounded down to the
   * minute.
   */
  private static Alarm alarm(long at, boolean enabled) {
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(at);
    Alarm alarm = new Alarm();
    alarm.setHour(time.get(Calendar.HOUR_OF_DAY));
    alarm.setMinute(time.get(Calendar.MINUTE));
    alarm.setEnabled(enabled);
    return alarm;
  }

  private static Favorite favorite(String stopId, Alarm... alarms) {
    Favorite fav = new Favorite();
    fav.setStopId(stopId);
    fav.setOriginalName("Stop " + stopId);
    fav.setLocation(new LatLng(45.52, -122.68));
    fav.setLines(new String[]{"100"});
    fav.setOriginalLines(new String[]{"100"});
    fav.setAlarms(new ArrayList<>(Arrays.asList(alarms)));
    fav.save();
    return fav;
  }
}
