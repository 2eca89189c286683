/*
 * Tests settings and first start. The first test uses the floating menu, changes preferences in
 * the settings screen and checks their effect on the home list and on the geofence service. The
 * second seeds version-1 favourites and expects MainActivity to start the welcome, import and
 * database activities in that order, then runs each one. The last test drops the import while
 * offline. Helpers switch connectivity, insert legacy rows, drain the started-activity queue,
 * click preferences and collect the home rows' texts.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.github.paolorotolo.appintro.R.id;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.legacy.PBFavorite;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.services.GeofenceTransitionsIntentService;
import ws.dordalix.adrian.portlandbus.ui.welcome.WelcomeActivity;
import ws.dordalix.adrian.portlandbus.ui.wizards.MigrateFromPB1Activity;
import ws.dordalix.adrian.portlandbus.ui.wizards.UpdagreDBActivity;
import ws.dordalix.adrian.portlandbus.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ws.dordalix.adrian.portlandbus.TestSupport.idle;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndFirstRunTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void fabMenuSettingsAndBack() {
    Favorite fav = new Favorite();
    fav.setStopId("9821");
    fav.setName("Home");
    fav.setOriginalName("Beaverton TC MAX Station");
    fav.setLocation(new LatLng(45.4915, -122.801));
    fav.setLines(new String[]{"100"});
    fav.setOriginalLines(new String[]{"100"});
    fav.save();
    // The saved favourite lies near this fix; each getNextStartedService call removes the service
    // it returns, so later checks see only services started after it.
    TestSupport.setLocation(app, 45.4938, -122.801); // 255 m away
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle(500);
    assertNull("outside the medium radius", shadowOf(app).getNextStartedService());

    // Expanding the menu shows the dimming overlay, and a tap on the overlay hides it again.
    View dim = activity.findViewById(R.id.blurry_container);
    View open = activity.findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button);
    open.performClick();
    assertEquals(View.VISIBLE, dim.getVisibility());
    dim.performClick();
    assertEquals(View.GONE, dim.getVisibility());
    List<String> opened = new ArrayList<>();
    // The menu is expanded before each button. Each intent is labelled by its component's short
    // class name if it has one, else by its data URI, else by its subject.
    for (int button : new int[]{R.id.fab_trimet, R.id.fab_post, R.id.fab_feedback}) {
      open.performClick();
      activity.findViewById(button).performClick();
      Intent intent = shadowOf(app).getNextStartedActivity();
      opened.add(intent.getComponent() != null ? intent.getComponent().getShortClassName()
          : intent.getData() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
    assertEquals(Arrays.asList("https://play.google.com/store/apps/details?id=com.globesherpa.trimet",
        ".ui.parseloginui.LoginActivity", "Feedback about PortlandBus 2.0"), opened);

    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
    idle(300);
    ListView list = ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    // Row 7 of the settings list carries "2.0" as its summary.
    assertEquals("2.0", ((Preference) list.getAdapter().getItem(7)).getSummary());
    // These keys open no dialog, so each click just flips the preference.
    for (String key : new String[]{"pref_fab", "pref_nearby_first", "pref_nearby_stops_home", "pref_trimet_twitter"}) {
      click(list, key, -1);
    }
    click(list, "pref_format", 1); // Time: 10:45
    click(list, "pref_geofence_accuracy", 2); // Low (300 m)
    // Changing the geofence accuracy starts the geofence service.
    assertEquals(GeofenceTransitionsIntentService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    // With geofences off, leaving and then re-entering the area must start no service.
    click(list, "pref_geofence", -1);
    TestSupport.setLocation(app, 45.52, -122.7);
    TestSupport.setLocation(app, 45.4938, -122.801);
    idle(200);
    assertNull("geofences off", shadowOf(app).getNextStartedService());

    activity.onBackPressed();
    idle(2000);
    assertEquals("Home", activity.getTitle().toString());
    // The floating button is hidden because pref_fab was flipped above.
    assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    String rows = rows(activity);
    assertTrue(rows, rows.contains("[Nearby Stops, ") && rows.contains("[Twitter, TriMet @trimet"));
    // The row pattern needs a clock time such as "10:45", after pref_format was changed, and the
    // row must end with the drag handle "≡".
    assertTrue("clock times, drag handle", rows.matches("(?s).*\\[Home, MAX Blue Line, \\d{1,2}:\\d\\d, .*≡\\].*"));
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void firstStartWelcomeImportAndDatabase() {
    // Stop 9821 appears twice. The import merges the two rows into one favourite that keeps the
    // first row's name and colour and gains both lines, [100, 90], so six rows give five
    // favourites.
    pb1("9821 Home #FF0000 100", "8334 Work #00FF00 90", "9821 Home2 #0000FF 90", "13066 WES #FFFFFF 203",
        "7169 NW #FFFFFF 15", "8359 Gateway #FFFFFF 100");
    assertEquals(Arrays.asList(WelcomeActivity.class.getName(), MigrateFromPB1Activity.class.getName(),
        UpdagreDBActivity.class.getName()), startMain());

    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    // Five welcome pages: four Next clicks reach the last page, where Done ends the welcome.
    assertEquals(5, ((ViewPager) welcome.findViewById(id.view_pager)).getAdapter().getCount());
    for (int i = 0; i < 4; i++) {
      welcome.findViewById(id.next).performClick();
    }
    welcome.findViewById(id.done).performClick();

    online(false);
    final MigrateFromPB1Activity migrate = Robolectric.buildActivity(MigrateFromPB1Activity.class).setup().get();
    AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
    // Retrying while still offline must show a new dialog, not reuse the first one.
    offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Try again, still offline
    idle(100);
    AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(again != offline && again.isShowing());
    online(true);
    again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.waitFor("the import", () -> migrate.isFinishing());
    assertEquals(5, Favorite.load().size());
    Favorite home = Favorite.load("9821");
    assertEquals("Home #FF0000 Beaverton TC MAX Station [100, 90]", home.getName() + " " + home.getColor() + " "
        + home.getOriginalName() + " " + Arrays.toString(home.getLines()));

    final UpdagreDBActivity fill = Robolectric.buildActivity(UpdagreDBActivity.class).setup().get();
    TestSupport.waitFor("the database", () -> fill.isFinishing());
    // stops_fts is searched with full-text MATCH, and "Goose" must hit exactly 2 stop descriptions
    // after the database fill.
    assertEquals(2, DatabaseUtils.queryNumEntries(PortlandBusApplication.db().getReadableDatabase(), "stops_fts",
        "desc MATCH ?", new String[]{"Goose"}));

    // After every wizard is done, starting the main screen launches no other activity.
    assertEquals("none again", Arrays.asList(), startMain());
  }

  @Test public void importOfflineCanDropAndEndsWithNothingToImport() {
    pb1("9821 Home #FF0000 100");
    online(false);
    MigrateFromPB1Activity migrate = Robolectric.buildActivity(MigrateFromPB1Activity.class).setup().get();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle(100);
    assertTrue(migrate.isFinishing() && Prefs.isMigratedFrom1() && PBFavorite.getFavorites().isEmpty());

    online(true);
    final MigrateFromPB1Activity empty = Robolectric.buildActivity(MigrateFromPB1Activity.class).setup().get();
    TestSupport.waitFor("the empty import to end", () -> empty.isFinishing());
  }

  private void online(boolean connected) {
    // Both the detailed state and the state are set to match, on a connected Wi-Fi network, so
    // either kind of connectivity check sees the same answer.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
  }

  /** Version-1 favourites, each "stop name colour line". */
  private static void pb1(String... favorites) {
    // Each string is split on single spaces into the four insert arguments, so a name containing a
    // space would give a fifth argument and the insert would not match the table's four columns.
    for (String favorite : favorites) {
      PortlandBusApplication.db().getWritableDatabase().execSQL(
          "INSERT INTO " + PBFavorite.TABLE + " VALUES (?, ?, ?, ?)", favorite.split(" "));
    }
  }

  /**
   * Starts MainActivity, then drains the queue of started activities until it is empty. It returns
   * their class names in launch order and leaves the queue empty for later checks.
   */
  private List<String> startMain() {
    Robolectric.buildActivity(MainActivity.class).setup();
    List<String> names = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      names.add(intent.getComponent().getClassName());
    }
    return names;
  }

  /** Clicks the preference, then the entry of its list dialog (none: -1). */
  private static void click(ListView list, String key, int entry) {
    // Every row whose key matches is clicked. getView with a null convertView builds a new row
    // view to pass with the click.
    for (int p = 0; p < list.getAdapter().getCount(); p++) {
      if (key.equals(((Preference) list.getAdapter().getItem(p)).getKey())) {
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        idle(100);
      }
    }
    // A negative entry means the preference opens no dialog; otherwise that index is picked in the
    // latest dialog's list.
    if (entry >= 0) {
      ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
      idle(100);
    }
  }

  private static String rows(MainActivity activity) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.ff_favorites);
    List<String> rows = new ArrayList<>();
    // Scrolling to each position and idling makes that row's holder exist before it is read; a row
    // that was never laid out would give a null holder.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      list.scrollToPosition(i);
      idle(100);
      rows.add(TestSupport.texts(list.findViewHolderForAdapterPosition(i).itemView).toString());
    }
    return rows.toString();
  }
}
