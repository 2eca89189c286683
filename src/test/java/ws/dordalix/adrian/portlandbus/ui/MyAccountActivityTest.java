/*
 * One long Robolectric test of the account life cycle: sign up from the navigation drawer, see the
 * drawer header change, open the account screen, delete a check-in, rename the user, upload a
 * profile photo, log out and log back in. Each screen is opened by open(), which reads
 * MainActivity's next started intent and pauses and stops the main activity. The test restarts the
 * main activity later to check the drawer. Parse holds the user and the check-in, and the nanoTime
 * id keeps names unique per run.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {

  @Test public void signUpManageMyAccountLogOutAndLogInAgain() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    NavigationView nav = main.get().findViewById(R.id.nav_view);
    String id = String.valueOf(System.nanoTime());
    // One word longer than 8 characters: shown from the "name" the sign-up sets.
    String name = "Di" + id;
    nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
    LoginActivity login = open(main, LoginActivity.class);
    // Signing up with an empty password shows a message and leaves the login screen open.
    logIn(login, name, "", R.id.al_signup);
    assertEquals("Enter your password", text(login, R.id.al_message));
    logIn(login, name, "secret", R.id.al_signup);
    TestSupport.waitFor("the sign-up", login::isFinishing);
    // Resuming the main activity refreshes the drawer, which now hides the login item and shows
    // the name and the default portlandday picture.
    main.restart().resume();
    assertFalse(nav.getMenu().findItem(R.id.nav_login).isVisible());
    assertEquals(name, text(nav.getHeaderView(0), R.id.nh_username));
    assertEquals(R.drawable.portlandday, shadowOf(((ImageView) nav.getHeaderView(0).findViewById(R.id.nh_picture))
        .getDrawable()).getCreatedFromResId());

    // A check-in is saved straight to Parse so the account screen has one to list.
    ParseObject checkin = new ParseObject("Checkin");
    checkin.put("user", ParseUser.getCurrentUser());
    checkin.put("signMessageLong", "15 Gateway TC " + id);
    checkin.save();
    nav.getHeaderView(0).performClick();
    MyAccountActivity account = open(main, MyAccountActivity.class);
    CollapsingToolbarLayout title = account.findViewById(R.id.ama_collapsing_toolbar);
    assertEquals(name, title.getTitle().toString());
    RecyclerView checkins = account.findViewById(R.id.ama_checkins_list);
    // The check-in row is the second of two children, and the count text must read "1".
    TestSupport.waitFor("the check-ins", () -> checkins.getChildCount() == 2 && "1".equals(text(account, R.id.ama_checkins)));
    assertEquals("0", text(account, R.id.ama_favs));
    assertTrue(TestSupport.texts(checkins.getChildAt(1)).contains("15 Gateway TC " + id));
    checkins.getChildAt(1).findViewById(R.id.amac_delete_checkin).performClick();
    // Passing null types nothing and only confirms the delete.
    answer(null);
    // Waits for the row to disappear and for the server to report no Checkin left with that
    // objectId.
    TestSupport.waitFor("the check-in removed", () -> checkins.getChildCount() == 1
        && ParseQuery.getQuery("Checkin").whereEqualTo("objectId", checkin.getObjectId()).count() == 0);

    title.performClick();
    // Confirming an empty name leaves the username unchanged.
    answer("");
    assertEquals(name, ParseUser.getCurrentUser().getUsername());
    title.performClick();
    answer("Di2 " + id);
    TestSupport.waitFor("the new name", () -> ("Di2 " + id).equals(title.getTitle().toString()));

    // Picks the 800x600 PNG from CommuterCenterFragmentTest as the new profile picture.
    CommuterCenterFragmentTest.pickPhoto(account, R.id.ama_profile_pic, id);
    // The user stops being dirty once it has been saved with the new picture.
    TestSupport.waitFor("the picture upload", () -> !ParseUser.getCurrentUser().isDirty());
    shadowOf(account).clickMenuItem(R.id.action_logout);
    TestSupport.waitFor("the log-out", account::isFinishing);
    // Only created, not set up: with nobody logged in, the account screen finishes as soon as it
    // is created.
    ActivityController<MyAccountActivity> loggedOut = Robolectric.buildActivity(MyAccountActivity.class).create();
    assertTrue(loggedOut.get().isFinishing());
    loggedOut.destroy();
    main.restart().resume();
    assertTrue(nav.getMenu().findItem(R.id.nav_login).isVisible());
    assertTrue(TestSupport.texts(nav.getHeaderView(0)).contains("Log in or sign up to post and check in"));

    nav.getHeaderView(0).performClick();
    LoginActivity again = open(main, LoginActivity.class);
    logIn(again, "Di2 " + id, "wrong", R.id.al_login);
    TestSupport.waitFor("the refusal", () -> "Wrong user name or password".equals(text(again, R.id.al_message)));
    logIn(again, "Di2 " + id, "secret", R.id.al_login);
    TestSupport.waitFor("the log-in", again::isFinishing);
    byte[] picture = ParseUser.getCurrentUser().getParseFile("profilePicture").getData();
    // The picked photo was 800 pixels wide and is stored 640 wide, so it was scaled down before
    // upload.
    assertEquals(640, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
  }

  /**
   * Asserts that MainActivity's next started intent targets type, pauses and stops the main
   * activity as the new screen covers it, and builds that screen from the intent.
   */
  private static <T extends Activity> T open(ActivityController<MainActivity> main, Class<T> type) {
    android.content.Intent intent = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    main.pause().stop();
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * Fills in the user name and password and presses the given button, al_signup or al_login.
   */
  private static void logIn(LoginActivity login, String name, String password, int button) {
    ((EditText) login.findViewById(R.id.al_username)).setText(name);
    ((EditText) login.findViewById(R.id.al_password)).setText(password);
    login.findViewById(button).performClick();
  }

  /** Types the text (when given) in the latest dialog and presses its positive button. */
  private static void answer(String text) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (text != null) {
      ((EditText) dialog.findViewById(R.id.dcu_username)).setText(text);
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.idle(100);
  }

  /**
   * Looks up the id in an Activity or a View; any other argument fails the cast, and so does a
   * view that is not a TextView.
   */
  private static String text(Object in, int id) {
    View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    return ((TextView) view).getText().toString();
  }
}
