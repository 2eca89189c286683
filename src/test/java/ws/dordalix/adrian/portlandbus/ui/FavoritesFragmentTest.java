package ws.dordalix.adrian.portlandbus.ui;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

  @Test public void explore() {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.idle(3000);
    View list = activity.findViewById(R.id.ff_favorites);
    System.out.println("BEFORE " + TestSupport.texts(list));
    TestSupport.setLocation(activity, 45.5189, -122.6793);
    TestSupport.idle(3000);
    System.out.println("AFTER " + TestSupport.texts(list));
    android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) list;
    System.out.println("COUNT " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount() + " h " + rv.getHeight());
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
      rv.scrollToPosition(i);
      TestSupport.idle(100);
      for (int c = 0; c < rv.getChildCount(); c++) System.out.println(i + " CHILD " + TestSupport.texts(rv.getChildAt(c)));
    }
  }
}
