/*
 * Drives the Nearby tab inside MainActivity from start to finish. It selects the tab and forces a
 * layout so the list has rows. It then waits for the map text and the stop list, first for the
 * default view and then for a set device location. The expected stop count comes from the server's
 * nearby-stops answer for the map's visible box, fetched with RouteActivityTest.get, so it follows
 * whatever the server returns. It then checks that a later fix leaves the camera alone, that the
 * title row toggles the bottom sheet, and that both a list row and a map marker open the stop.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.wnafee.vector.MorphButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.requests.TrimetURLBuilder;
import ws.dordalix.adrian.portlandbus.utils.views.bottomsheet.BottomSheetLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Nearby tab's map and bottom sheet, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {

  @Test public void nearbyTabShowsTheStopsOfTheMapAndFollowsTheLocation() throws Exception {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
    // Tab index 2 is the Nearby tab; the nearby helper can only find the fragment once the tab's
    // fragments exist.
    tabs.getTabAt(2).select();
    final NearbyFragment nearby = nearby(main);
    View decor = main.getWindow().getDecorView();
    // Measuring and laying out the window at its own size gives the views real bounds, so the
    // RecyclerView creates child rows whose texts can be read and clicked.
    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    assertEquals("Acquiring your location...", TestSupport.texts(nearby.recyclerView).get(0));

    // Over Portland the box holds more than 30 stops.
    TestSupport.waitFor("the stops over Portland", () -> TestSupport.texts(nearby.getView())
        .containsAll(java.util.Arrays.asList("Map 45.52000, -122.68194 zoom 10.0, 30 markers", "Showing 30 stops nearby")));
    // A positive translationY means the floating button is pushed down while this tab shows; the
    // final lines check that it returns to 0.
    assertTrue(main.fab.getTranslationY() > 0);

    // At Pioneer Square North (stop 8334), which comes first, 0.0mi from the box centre.
    TestSupport.setLocation(main, 45.5192, -122.6794);
    TestSupport.waitFor("the camera", () -> TestSupport.texts(nearby.getView()).get(0).startsWith("Map 45.51920, -122.67940 zoom 15.0"));
    // The box is taken from the live projection after the camera moved, so the count fetched next
    // matches the region the markers cover.
    LatLngBounds box = nearby.map.getProjection().getVisibleRegion().latLngBounds;
    final int count = new JSONObject(RouteActivityTest.get(TrimetURLBuilder.getStopsNearbyUrl(box)))
        .getJSONObject("resultSet").getJSONArray("location").length();
    TestSupport.waitFor("the stops there", () -> TestSupport.texts(nearby.getView()).contains("Showing " + count + " stops nearby"));
    List<String> texts = TestSupport.texts(nearby.getView());
    // Index 0 is the map's own description, combining the camera target, the zoom and the marker
    // count.
    assertEquals("Map 45.51920, -122.67940 zoom 15.0, " + count + " markers", texts.get(0));
    assertEquals("Pioneer Square North MAX Station", texts.get(2));
    assertEquals("Lines: MAX Blue Line, MAX Red Line\nEastbound\n0.0mi away", texts.get(3));
    // That fix was good enough: the next one no longer moves the map.
    TestSupport.setLocation(main, 45.5297, -122.5635);
    TestSupport.idle(1000);
    assertEquals(texts.get(0), TestSupport.texts(nearby.getView()).get(0));

    // Child 0 of the list is the sheet's title row; each click flips the sheet between EXPANDED
    // and PEEKED and the morph indicator between END and START.
    View title = nearby.recyclerView.getChildAt(0);
    MorphButton indicator = (MorphButton) title.findViewById(R.id.fnt_indicator);
    title.performClick();
    assertEquals(BottomSheetLayout.State.EXPANDED, nearby.bottomSheet.getState());
    assertEquals(MorphButton.MorphState.END, indicator.getState());
    title.performClick();
    assertEquals(BottomSheetLayout.State.PEEKED, nearby.bottomSheet.getState());
    assertEquals(MorphButton.MorphState.START, indicator.getState());

    // Child 1 is the first stop row; its click starts the stop screen with STOP_ID 8334.
    nearby.recyclerView.getChildAt(1).performClick();
    assertEquals("8334", shadowOf(main).getNextStartedActivity().getStringExtra("STOP_ID"));
    // The idle lets the map draw its marker views before find searches them for the "#8334 ..."
    // text.
    TestSupport.idle(100);
    find(nearby.mapFragment.getView(), "#8334 Pioneer Square North MAX Station").performClick();
    assertEquals("8334", shadowOf(main).getNextStartedActivity().getStringExtra("STOP_ID"));

    tabs.getTabAt(1).select();
    TestSupport.waitFor("the FAB", () -> main.fab.getTranslationY() == 0);
  }

  /**
   * Looks in the fragment in R.id.container, then among that fragment's child fragments. It throws
   * AssertionError when no NearbyFragment is there, so the test fails with a clear message.
   */
  private static NearbyFragment nearby(MainActivity main) {
    Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
    for (Fragment fragment : home.getChildFragmentManager().getFragments()) {
      if (fragment instanceof NearbyFragment) return (NearbyFragment) fragment;
    }
    throw new AssertionError("no Nearby tab");
  }

  /**
   * Depth-first search that returns the first TextView whose text starts with textStart, or null
   * when none does. The loop condition re-checks instanceof ViewGroup, so a leaf that doesn't
   * match ends the search of that branch at once.
   */
  private static View find(View view, String textStart) {
    if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(textStart)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), textStart);
      if (found != null) return found;
    }
    return null;
  }
}
