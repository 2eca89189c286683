/*
 * Robolectric tests of the favorites tab on the home screen. Favorites are stored with save() and
 * preferences set through Remember before MainActivity is built. names() reads the first text of
 * each list child, where cards such as "Twitter" and "Track your bus" sit above the favorite rows.
 * The tests cover arrival times, route alerts, the one-minute refresh, delete with undo, drag
 * order kept across a restart, nearest-first order on a location fix, and removal of location
 * listeners on destroy.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.tumblr.remember.Remember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.models.Favorite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Favorites tab of the home screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp") // tall enough for every row
public class FavoritesFragmentTest {

  /**
   * Rows are found by their first text, so these names must match the favorites' original names.
   */
  private static final String MORRISON = "SW Morrison & 10th";
  private static final String PIONEER = "Pioneer Square North MAX Station";
  private static final String YAMHILL = "SW Yamhill & 3rd";

  @Test public void favouritesShowTimesCardsAndTweetsAndComeBackOnUndo() {
    // Arguments are stop id, name, coordinates and then the line numbers; PIONEER gets two lines,
    // and its second line is the one whose alerts are opened below.
    save("6499", MORRISON, 45.5204, -122.6816, "15");
    save("8334", PIONEER, 45.5192, -122.6794, "100", "90");
    Remember.putBoolean("pref_trimet_twitter", true); // as the settings screen stores it
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final View list = activity.findViewById(R.id.ff_favorites);

    // The wait holds until card text, a tweet and a route name all show and no row still reads "No
    // arrivals yet".
    TestSupport.waitFor("cards, tweets and times", () -> TestSupport.texts(list).containsAll(List.of(
        "Track your bus", "Red Line to the Airport is back on schedule.", "MAX Red Line"))
        && !TestSupport.texts(list).contains("No arrivals yet"));
    assertEquals(List.of("Twitter", "Track your bus", MORRISON, PIONEER), names(list));

    ((ViewGroup) row(list, PIONEER).findViewById(R.id.ffi_lines)).getChildAt(1).performClick(); // 90
    TestSupport.idle(100);
    // The dialog's decor view contains all its texts, including the button label.
    final View alerts = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    TestSupport.waitFor("alerts", () -> TestSupport.texts(alerts).equals(List.of(
        "Alerts for MAX Red Line", "No alerts for this route right now", "Ok")));

    save("4017", YAMHILL, 45.5166, -122.675, "15");
    // Moving the main looper on 61 seconds passes the one-minute refresh, which picks up the
    // favorite saved just before.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    TestSupport.waitFor("the minute's refresh", () -> names(list).contains(YAMHILL)
        && !TestSupport.texts(row(list, YAMHILL)).contains("No arrivals yet"));

    row(list, PIONEER).findViewById(R.id.ffi_container).performLongClick();
    // Picks item 3 of the long-press menu, then confirms the support AlertDialog that follows; the
    // next assertion shows PIONEER gone.
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.idle(100);
    assertEquals(List.of("Twitter", "Track your bus", MORRISON, YAMHILL), names(list));
    activity.findViewById(android.support.design.R.id.snackbar_action).performClick(); // UNDO
    TestSupport.idle(100);
    // Undo puts PIONEER back in its old place, before YAMHILL.
    assertEquals(List.of("Twitter", "Track your bus", MORRISON, PIONEER, YAMHILL), names(list));
  }

  @Test public void favouritesKeepTheDraggedOrderAcrossARestartAndGoNearestFirstOnAFix() {
    // With nearest-first off, the saved order stays as dragged, so the drag can be checked.
    Remember.putBoolean("pref_nearby_first", false);
    save("6499", MORRISON, 45.5204, -122.6816, "15");
    save("8334", PIONEER, 45.5192, -122.6794, "100");
    save("4017", YAMHILL, 45.5166, -122.675, "15");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    View list = controller.get().findViewById(R.id.ff_favorites);
    TestSupport.waitFor("the card", () -> names(list).get(0).equals("Track your bus"));
    favoritesFragment(controller.get()).adapter.onMoveItem(1, 3); // positions count the card above
    // Position 0 is the card: moving 1 to 3 turns MORRISON, PIONEER, YAMHILL into PIONEER,
    // YAMHILL, MORRISON, and moving 2 to 1 then gives YAMHILL, PIONEER, MORRISON.
    favoritesFragment(controller.get()).adapter.onMoveItem(2, 1);
    controller.pause().stop().destroy();

    // Nearest-first is on after the restart, yet the dragged order is still shown until a fix
    // arrives.
    Remember.putBoolean("pref_nearby_first", true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View again = activity.findViewById(R.id.ff_favorites);
    // Four children means the card plus all three favorites.
    TestSupport.waitFor("the card", () -> names(again).size() == 4);
    assertEquals(List.of("Track your bus", YAMHILL, PIONEER, MORRISON), names(again));
    Location here = new Location("gps");
    // The fix is at MORRISON's coordinates, so ordering by distance gives MORRISON, PIONEER,
    // YAMHILL.
    here.setLatitude(45.5204);
    here.setLongitude(-122.6816);
    favoritesFragment(activity).onLocationChanged(here); // re-ordered at once, not at the next refresh
    // Measuring and laying out the list by hand makes its children show the new order before
    // names() reads them.
    again.measure(View.MeasureSpec.makeMeasureSpec(again.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(again.getHeight(), View.MeasureSpec.EXACTLY));
    again.layout(again.getLeft(), again.getTop(), again.getRight(), again.getBottom());
    assertEquals(List.of("Track your bus", MORRISON, PIONEER, YAMHILL), names(again));
  }

  @Test public void leavingWithoutAnAccurateFixStopsTheLocationUpdates() {
    Remember.putBoolean("pref_nearby_first", false); // no favourites: the nearby card asks for a fix
    Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    LocationManager platform = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    // After destroy, no listener may stay registered with the LocationManager.
    assertEquals(List.of(), shadowOf(platform).getLocationUpdateListeners());
  }

  /**
   * Searches the child fragments of the fragment in R.id.container for the FavoritesFragment and
   * returns null if it is absent, so callers would then throw a NullPointerException.
   */
  private static FavoritesFragment favoritesFragment(MainActivity activity) {
    for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.container)
        .getChildFragmentManager().getFragments()) {
      if (f instanceof FavoritesFragment) return (FavoritesFragment) f;
    }
    return null;
  }

  /**
   * Stores a favorite whose current and original lines are the same array.
   */
  private static void save(String stopId, String name, double lat, double lng, String... lines) {
    Favorite fav = new Favorite();
    fav.setStopId(stopId);
    fav.setOriginalName(name);
    fav.setLines(lines);
    fav.setOriginalLines(lines);
    fav.setLocation(new LatLng(lat, lng));
    fav.save();
  }

  /** Card titles and favourite names, top down. */
  private static List<String> names(View list) {
    List<String> names = new java.util.ArrayList<>();
    for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
      names.add(TestSupport.texts(((ViewGroup) list).getChildAt(i)).get(0));
    }
    return names;
  }

  private static View row(View list, String name) {
    // indexOf gives -1 for an unknown name, so getChildAt returns null and the caller's next call
    // throws.
    return ((ViewGroup) list).getChildAt(names(list).indexOf(name));
  }
}
