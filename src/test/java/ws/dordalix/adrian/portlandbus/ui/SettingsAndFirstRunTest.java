package ws.dordalix.adrian.portlandbus.ui;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndFirstRunTest {

  @Test public void explore() {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.idle(1000);
    Intent i;
    while ((i = Shadows.shadowOf(activity).getNextStartedActivity()) != null) System.out.println("STARTED " + i);
    NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
    nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
    TestSupport.idle(1000);
    Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
    System.out.println("FRAG " + f + " title " + activity.getTitle());
    ListView list = ((SettingsFragment) f).getListView();
    System.out.println("LIST count " + list.getAdapter().getCount() + " children " + list.getChildCount() + " h " + list.getHeight());
    for (int p = 0; p < list.getAdapter().getCount(); p++) {
      Object item = list.getAdapter().getItem(p);
      android.preference.Preference pref = (android.preference.Preference) item;
      System.out.println("PREF " + p + " " + pref.getKey() + " | " + pref.getTitle() + " | " + pref.getSummary());
    }
    for (int c = 0; c < list.getChildCount(); c++) System.out.println("CHILD " + TestSupport.texts(list.getChildAt(c)));
    System.out.println("FAB vis " + activity.findViewById(R.id.fab).getVisibility());
    activity.onBackPressed();
    TestSupport.idle(500);
    System.out.println("after back: " + activity.getSupportFragmentManager().findFragmentById(R.id.container) + " fin " + activity.isFinishing() + " title " + activity.getTitle() + " fab " + activity.findViewById(R.id.fab).getVisibility());
    activity.onBackPressed();
    TestSupport.idle(500);
    System.out.println("after back2: " + activity.getSupportFragmentManager().findFragmentById(R.id.container) + " fin " + activity.isFinishing());
  }
}
