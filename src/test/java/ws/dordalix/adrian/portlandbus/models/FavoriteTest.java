/*
 * Tests that saving under a stop id already stored replaces that favourite in its place, and that
 * undo reverts only the latest save, whether it edited or added. The list is read back through
 * Favorite.load() and joined by names().
 */
package ws.dordalix.adrian.portlandbus.models;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Saving, editing and undoing favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

  @Test public void anEditKeepsItsPlaceAndUndoRevertsTheLastSave() {
    favorite("1", "One").save();
    favorite("2", "Two").save();
    favorite("3", "Three").save();
    // Same stop id as the second save, so this is an edit and stays second.
    favorite("2", "Edited").save();
    assertEquals("[One, Edited, Three]", names());
    Favorite.undo();
    assertEquals("[One, Two, Three]", names());

    favorite("4", "Four").save();
    // Undoing an add removes it outright, so its stop id loads as null.
    Favorite.undo();
    assertNull(Favorite.load("4"));
  }

  private static Favorite favorite(String stopId, String name) {
    Favorite fav = new Favorite();
    fav.setStopId(stopId);
    fav.setName(name);
    fav.setOriginalName("Stop " + stopId);
    fav.setLocation(new LatLng(45.5, -122.6));
    fav.setLines(new String[]{"100"});
    fav.setOriginalLines(new String[]{"100"});
    return fav;
  }

  private static String names() {
    StringBuilder names = new StringBuilder();
    for (Favorite fav : Favorite.load()) {
      names.append(names.length() == 0 ? "[" : ", ").append(fav.getName());
    }
    return names.append("]").toString();
  }
}
