/*
 * Checks that a freshly built MainActivity shows the "Home" toolbar title and exactly three tabs,
 * Favorites, Lines and Nearby, in that order.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test public void startShowsTheHomeScreenWithItsThreeTabs() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Idling gives the fragments time to attach and set the toolbar title before it is read.
    TestSupport.idle(500);

    assertEquals("Home", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
    assertEquals(3, tabs.getTabCount());
    assertEquals("Favorites", tabs.getTabAt(0).getText().toString());
    assertEquals("Lines", tabs.getTabAt(1).getText().toString());
    assertEquals("Nearby", tabs.getTabAt(2).getText().toString());
  }
}
