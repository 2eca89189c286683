package ws.dordalix.adrian.portlandbus.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RouteActivityTest {

  static void tap(RecyclerView rv, View child) {
    long t = SystemClock.uptimeMillis();
    float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
    rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  RouteActivity open(int pos) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.idle(500);
    ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
    final RecyclerView lines = (RecyclerView) main.findViewById(R.id.fl_lines);
    TestSupport.waitFor("lines", () -> lines.getChildCount() > 0);
    TestSupport.idle(300);
    System.out.println("LINES " + TestSupport.texts(lines));
    lines.getChildAt(pos).performClick();
    Intent intent;
    while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
      System.out.println("INTENT " + intent + " " + intent.getExtras());
      if (intent.getComponent().getClassName().endsWith("RouteActivity")) break;
    }
    return Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
  }

  @Test public void explore() {
    RouteActivity route = open(0);
    TestSupport.idle(4000);
    System.out.println("ROUTE " + TestSupport.texts(route.getWindow().getDecorView()));
    System.out.println("TITLE " + route.collapsingToolbar.getTitle() + " img " + route.mapImage.getDrawable());
    RecyclerView stops = (RecyclerView) route.findViewById(R.id.ar_stops);
    System.out.println("ROUTE children " + stops.getChildCount());
    tap(stops, stops.getChildAt(3));
    TestSupport.idle(1000);
    System.out.println("ROUTE " + TestSupport.texts(stops));
    stops.getChildAt(5).performClick();
    System.out.println("INTENT " + shadowOf(route).getNextStartedActivity());
    route.detailedMap.performClick();
    Intent pdf = shadowOf(route).getNextStartedActivity();
    System.out.println("INTENT " + pdf + " " + pdf.getExtras());
    PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, pdf).setup().get();
    TestSupport.idle(3000);
    System.out.println("PDF " + TestSupport.texts(viewer.getWindow().getDecorView()) + " " + viewer.isFinishing() + " " + java.util.Arrays.toString(viewer.getCacheDir().list()));
  }

  @Test public void explore203() {
    RouteActivity route = open(2);
    TestSupport.idle(4000);
    System.out.println("ROUTE " + TestSupport.texts(route.getWindow().getDecorView()));
  }
}
