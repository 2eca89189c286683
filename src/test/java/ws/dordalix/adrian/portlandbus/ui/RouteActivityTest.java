package ws.dordalix.adrian.portlandbus.ui;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.requests.TrimetURLBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lines tab -> route screen (cards, directions, stops) -> map PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RouteActivityTest {

  @Test public void linesTabOpensRoutesWithTheirCardsStopsAndMap() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
    final RecyclerView lines = (RecyclerView) main.findViewById(R.id.fl_lines);
    // Each route row holds two texts, its number and its name, so four children give the eight
    // strings below.
    TestSupport.waitFor("the routes", () -> lines.getChildCount() == 4);
    assertEquals(Arrays.asList("100", "MAX Blue Line", "90", "MAX Red Line", "203", "WES Commuter Rail",
        "15", "15-Belmont/NW 23rd"), TestSupport.texts(lines));

    final RouteActivity route = open(main, lines.getChildAt(0));
    final RecyclerView list = (RecyclerView) route.findViewById(R.id.ar_stops);
    // The route is ready only when the map image is set, both directions appear and no "Loading"
    // text is left.
    TestSupport.waitFor("the route", () -> route.mapImage.getDrawable() != null
        && TestSupport.texts(list).contains("To Hillsboro") && !TestSupport.texts(list).toString().contains("Loading"));
    assertEquals("100", route.routeNumber.getText().toString());
    assertEquals("MAX Blue Line", route.collapsingToolbar.getTitle().toString());
    List<String> alerts = new ArrayList<>();
    // The expected alert text is every server alert whose line is "100", joined with blank lines,
    // in server order.
    JSONArray all = new JSONArray(get(PortlandBusApplication.setting(R.string.server_api_base) + "/alerts"));
    for (int i = 0; i < all.length(); i++) {
      JSONObject alert = all.getJSONObject(i);
      if (alert.getString("line").equals("100")) alerts.add(alert.getString("alert"));
    }
    List<String> texts = TestSupport.texts(list);
    // Index 1 is the live vehicle summary; its numbers change between runs, so it is removed and
    // matched only by its shape.
    String info = texts.remove(1);
    assertTrue(info, info.matches("\\d+ vehicles running right now with an average delay of \\d\\d:\\d\\d"));
    assertEquals(Arrays.asList("Info", "Alerts", TextUtils.join("\n\n", alerts), "Stops", "To Gresham", "To Hillsboro"), texts);

    // The first direction of the route's stop list supplies the rows that expanding "To Gresham"
    // should insert.
    JSONArray stops = new JSONObject(get(TrimetURLBuilder.getLineStopsUrl("100"))).getJSONObject("resultSet")
        .getJSONArray("route").getJSONObject(0).getJSONArray("dir").getJSONObject(0).getJSONArray("stop");
    // Expected rows are the header, then for each stop its description and "#" plus its location
    // id, then the second header.
    final List<String> expected = new ArrayList<>(Arrays.asList("To Gresham"));
    for (int i = 0; i < stops.length(); i++) {
      expected.addAll(Arrays.asList(stops.getJSONObject(i).getString("desc"), "#" + stops.getJSONObject(i).getInt("locid")));
    }
    expected.add("To Hillsboro");
    // Child 3 is the "To Gresham" header. Its text sits at index 5 because the info and alerts
    // cards each hold two texts, and expanded stops follow it from that index.
    tap(list, list.getChildAt(3));
    TestSupport.waitFor("the stops", () -> TestSupport.texts(list).size() >= 5 + expected.size());
    assertEquals(expected, TestSupport.texts(list).subList(5, 5 + expected.size()));
    // Child 4 is now the first stop of the direction, and opening it passes STOP_ID 9821.
    list.getChildAt(4).performClick();
    assertEquals("9821", shadowOf(route).getNextStartedActivity().getStringExtra("STOP_ID"));

    route.detailedMap.performClick();
    final PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class,
        shadowOf(route).getNextStartedActivity()).setup().get();
    // The page label must read "page 1 of N" with N at least 1 and with no leading zero.
    TestSupport.waitFor("the map's pages", () -> TestSupport.texts(viewer.findViewById(R.id.pdfview))
        .toString().matches("\\[page 1 of [1-9]\\d*]"));

    // WES runs no vehicle: the server says 0 buses.
    final View wes = open(main, lines.getChildAt(2)).findViewById(R.id.ar_stops);
    TestSupport.waitFor("the info card", () -> TestSupport.texts(wes).contains("No info available"));
  }

  private static RouteActivity open(MainActivity main, View line) {
    line.performClick();
    return Robolectric.buildActivity(RouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  /** A finger tap, as the expandable list's touch listener sees it. */
  private static void tap(RecyclerView list, View child) {
    // The child's left and top are in the list's coordinates, so the centre is computed in the
    // list's frame; for example, a row at left 0 and 1080 px wide is hit at x 540. The UP event
    // comes 50 ms after DOWN at the same point, so the list sees a tap, not a drag.
    long now = SystemClock.uptimeMillis();
    float x = child.getLeft() + child.getWidth() / 2f;
    float y = child.getTop() + child.getHeight() / 2f;
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /**
   * The \A delimiter makes the whole stream a single token, so next returns the full body. An
   * empty body makes next throw NoSuchElementException. The try-with-resources block closes the
   * stream.
   */
  static String get(String url) throws Exception {
    try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
      return scanner.useDelimiter("\\A").next();
    }
  }
}
