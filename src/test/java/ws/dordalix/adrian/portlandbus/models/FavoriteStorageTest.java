/*
 * Tests that a favourite's fields, lines, location and alarms come back from Favorite.load as
 * saved, and the order the list load gives with and without a current location. Each test saves
 * favourites built by the helper below and reads them back through the static load methods.
 */
package ws.dordalix.adrian.portlandbus.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** How favourites are stored and loaded: alarms survive, nearest comes first. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStorageTest {

  /**
   * Two shown lines out of three original ones, so the length checks tell the two arrays apart.
   */
  private static Favorite favorite(String stopId, double lat, double lng) {
    Favorite fav = new Favorite();
    fav.setStopId(stopId);
    fav.setOriginalName("Stop " + stopId);
    fav.setLines(new String[]{"100", "15"});
    fav.setOriginalLines(new String[]{"100", "15", "90"});
    fav.setLocation(new LatLng(lat, lng));
    return fav;
  }

  @Test public void aFavoriteWithAlarmsRoundTripsThroughSaveAndLoad() {
    Favorite fav = favorite("8334", 45.5192, -122.6794);
    fav.setName("Work");
    fav.setColor("#FF0000");
    Alarm alarm = new Alarm();
    alarm.setHour(7);
    alarm.setMinute(45);
    // Narrows whatever days a new alarm starts with to Monday and Friday; the load must give this
    // exact set back.
    alarm.getDays().retainAll(EnumSet.of(Alarm.Day.MONDAY, Alarm.Day.FRIDAY));
    Alarm off = new Alarm();
    off.setEnabled(false);
    fav.getAlarms().add(alarm);
    fav.getAlarms().add(off);
    fav.save();

    Favorite loaded = Favorite.load("8334");
    assertEquals("Work", loaded.getName());
    assertEquals("#FF0000", loaded.getColor());
    assertEquals(2, loaded.getLines().length);
    assertEquals(3, loaded.getOriginalLines().length);
    assertEquals(45.5192, loaded.getLocation().latitude, 1e-9);
    assertEquals(2, loaded.getAlarms().size());
    Alarm first = loaded.getAlarms().get(0);
    assertEquals(7, first.getHour());
    assertEquals(45, first.getMinute());
    assertEquals(EnumSet.of(Alarm.Day.MONDAY, Alarm.Day.FRIDAY), first.getDays());
    assertFalse(loaded.getAlarms().get(1).isEnabled());
  }

  @Test public void loadWithALocationPutsTheNearestFirstAndWithoutOneKeepsTheStoredOrder() {
    favorite("1", 45.60, -122.60).save();
    favorite("2", 45.52, -122.68).save();
    favorite("3", 45.55, -122.65).save();
    Location here = new Location("gps");
    here.setLatitude(45.5190);
    here.setLongitude(-122.6790);

    // From here stop 2 is about 0.001 degree off on each axis, stop 3 about 0.03 and stop 1 about
    // 0.08, hence the expected order 2, 3, 1.
    List<Favorite> sorted = Favorite.load(here);
    assertEquals("2", sorted.get(0).getStopId());
    assertEquals("3", sorted.get(1).getStopId());
    assertEquals("1", sorted.get(2).getStopId());
    // The cast picks the Location overload over load(String); with no location, stop 1, saved
    // first, stays first.
    assertEquals("1", Favorite.load((Location) null).get(0).getStopId());
  }
}
