/*
 * Robolectric tests of the commuter-center message board, run against the Parse backend. Each test
 * creates users, CCMessage posts and CCMessageComment comments directly, opens the board through
 * the navigation drawer with commuterCenter, and then drives the list, the composer, the comments
 * dialog, share and delete. Every created post carries the run's nanoTime id at the end of its
 * text, so mine and position can pick out this run's posts among whatever else the list holds. The
 * photo helpers put a PNG behind a content URI and return it as a picker result; pickPhoto is also
 * used by MyAccountActivityTest.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static ws.dordalix.adrian.portlandbus.TestSupport.idle;
import static ws.dordalix.adrian.portlandbus.TestSupport.texts;
import static ws.dordalix.adrian.portlandbus.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CommuterCenterFragmentTest {

  @Test public void postWithAPhotoThenPageCommentShareAndDelete() throws Exception {
    ActivityController<MainActivity> main = commuterCenter();
    EditText compose = main.get().findViewById(R.id.new_message);
    compose.performClick();
    // With nobody signed in, tapping the compose box opens the login screen instead of the
    // composer.
    assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    String id = String.valueOf(System.nanoTime());
    ParseUser user = signUp("Ann " + id);
    List<ParseObject> older = new ArrayList<>();
    // Fifteen posts by the same user plus the one sent below make 16 posts for this run; the first
    // page shows 15 of them, so the 16th appears only after the next page loads.
    for (int i = 0; i < 15; i++) {
      older.add(new ParseObject("CCMessage"));
      older.get(i).put("message", "older " + id);
      older.get(i).put("user", user);
    }
    ParseObject.saveAll(older);

    compose.performClick();
    Intent started = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(NewMessageActivity.class.getName(), started.getComponent().getClassName());
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class, started).setup().get();
    // The main activity is paused and stopped while the composer covers it, and is restarted after
    // the send.
    main.pause().stop();
    String text = "one two three four five six seven eight nine ten eleven " + id;
    ((EditText) composer.findViewById(R.id.new_message)).setText(text);
    // Back with unsent text asks for confirmation; the negative button keeps the composer open, as
    // the isFinishing check confirms.
    composer.onBackPressed();
    getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
    idle(100);
    assertFalse(composer.isFinishing());
    pickPhoto(composer, R.id.attach_photo, id);
    composer.findViewById(R.id.send_message).performClick();
    // Sending completes asynchronously, so the test waits for the composer to finish.
    waitFor("the message sent", composer::isFinishing);

    main.restart().resume();
    ListView list = main.get().findViewById(R.id.messages_list);
    // The first page counts as loaded once 15 of this run's posts are in the adapter and rows are
    // laid out.
    waitFor("the first page", () -> mine(list, id) == 15 && list.getChildCount() > 0);
    list.setSelection(list.getAdapter().getCount() - 1);
    idle(200);
    // Selecting the adapter's last item scrolls to the end of the list; clicking the last visible
    // row asks for the next page, which brings this run's count to 16.
    list.getChildAt(list.getChildCount() - 1).performClick();
    waitFor("the next page", () -> mine(list, id) == 16);
    list.setSelection(0);
    idle(200);
    View row = list.getChildAt(0);
    List<String> shown = texts(row);
    // texts lists the row's strings top down; index 1 is dropped because it holds the post date,
    // which differs on every run.
    shown.remove(1); // the date
    // The five strings left are author, full text, comment count and the Share and Delete labels;
    // Delete shows because Ann, the current user, wrote the post.
    assertEquals(Arrays.asList("Ann " + id, text, "0 comments", "Share", "Delete"), shown);
    assertEquals(View.VISIBLE, row.findViewById(R.id.message_image).getVisibility());
    ParseObject message = (ParseObject) list.getAdapter().getItem(0);

    Dialog comments = comments(main, row);
    ((EditText) comments.findViewById(R.id.new_comment_edittext)).setText("Same here");
    comments.findViewById(R.id.send_comment).performClick();
    ListView commentList = comments.findViewById(R.id.comments);
    waitFor("the comment", () -> commentList.getChildCount() == 1);
    // The comment count is stored on the message, so the test refetches it from the server until
    // it reads 1, and later 0 after the delete.
    waitFor("the count up", () -> message.fetch().getInt("comments") == 1);
    commentList.getChildAt(0).findViewById(R.id.delete_comment).performClick();
    getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    waitFor("the comment deleted", () -> commentList.getChildCount() == 0);
    waitFor("the count down", () -> message.fetch().getInt("comments") == 0);
    comments.dismiss();

    row.findViewById(R.id.share).performClick();
    Intent share = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The shared text is the message cut before "eleven", then two spaces and a post address
    // ending in the message's objectId.
    assertEquals("one two three four five six seven eight nine ten  http://www.transitboard.example/posts/"
        + message.getObjectId(), share.getStringExtra(Intent.EXTRA_TEXT));
    row.findViewById(R.id.delete_message).performClick();
    getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    // After the delete, only the 15 older posts of this run remain in the list.
    waitFor("the message deleted", () -> mine(list, id) == 15);
    // Removes the fifteen older posts from the server at the end of the test.
    ParseObject.deleteAll(older);
  }

  @Test public void deleteIsOfferedOnlyOnTheUsersOwnItems() throws Exception {
    String id = String.valueOf(System.nanoTime());
    ParseObject message = new ParseObject("CCMessage");
    message.put("message", "by Bob " + id);
    message.put("user", signUp("Bob " + id));
    message.save();
    comment(message, "first");
    // Logging out and signing Ann up makes her the current user, so comment() attributes the
    // second comment to her, and the board is viewed as Ann.
    ParseUser.logOut();
    signUp("Ann " + id);
    comment(message, "second");

    ActivityController<MainActivity> main = commuterCenter();
    ListView list = main.get().findViewById(R.id.messages_list);
    waitFor("the message", () -> mine(list, id) == 1 && list.getChildCount() > 0);
    // The post is Bob's, so Ann's view of it has no delete button.
    assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete_message).getVisibility());
    ListView commentList = comments(main, list.getChildAt(0)).findViewById(R.id.comments);
    waitFor("the comments", () -> commentList.getChildCount() == 2);
    assertEquals("[Bob " + id + ", first]", texts(commentList.getChildAt(0)).toString());
    // Comments are listed oldest first, and only Ann's own comment carries a Delete label.
    assertEquals("[Ann " + id + ", second, Delete]", texts(commentList.getChildAt(1)).toString());
  }

  @Test public void aReusedRowShowsOnlyItsOwnPostsPictures() throws Exception {
    String id = String.valueOf(System.nanoTime());
    ParseObject plain = new ParseObject("CCMessage");
    plain.put("message", "plain " + id);
    plain.put("user", signUp("Bob " + id));
    // Distinct square sizes (30 for this post's image, 10 for Ann's profile picture, 20 for her
    // post's image) let width() tell which bitmap each view shows.
    plain.put("image", png(30));
    plain.save();
    ParseUser ann = signUp("Ann " + id);
    ann.put("profilePicture", png(10));
    ann.save();
    ParseObject pictured = new ParseObject("CCMessage");
    pictured.put("message", "pictured " + id);
    pictured.put("user", ann);
    pictured.put("image", png(20));
    pictured.save();

    ListView list = commuterCenter().get().findViewById(R.id.messages_list);
    waitFor("the posts", () -> mine(list, id) == 2);
    // A view made for the pictured post is passed back as convertView for the plain post, which is
    // how the adapter sees a recycled row.
    View row = list.getAdapter().getView(position(list, "pictured " + id), null, list);
    list.getAdapter().getView(position(list, "plain " + id), row, list);
    waitFor("the plain post's image", () -> width(row, R.id.message_image) == 30);
    // The extra idle gives any late load for the pictured post time to land; the row must still
    // show the plain post's 30-pixel image afterwards.
    idle(500);
    // Bob has no profile picture, so the row shows the portlandday default drawable.
    assertEquals(R.drawable.portlandday, shadowOf(((ImageView) row.findViewById(R.id.profile_picture)).getDrawable()).getCreatedFromResId());
    assertEquals(30, width(row, R.id.message_image));
    list.getAdapter().getView(position(list, "pictured " + id), row, list);
    // Rebinding the row to the pictured post clears both images at once, before that post's own
    // pictures load.
    assertNull(((ImageView) row.findViewById(R.id.profile_picture)).getDrawable());
    assertNull(((ImageView) row.findViewById(R.id.message_image)).getDrawable());
    waitFor("the pictured post's pictures", () -> width(row, R.id.profile_picture) == 10 && width(row, R.id.message_image) == 20);
  }

  @Test public void aCommentWaitsForThePostAndADeleteOutlastsTheDialog() throws Exception {
    String id = String.valueOf(System.nanoTime());
    ParseObject message = new ParseObject("CCMessage");
    message.put("message", "by Cy " + id);
    message.put("user", signUp("Cy " + id));
    // The count starts at 1 to match the single comment saved below, so deleting a comment should
    // bring it to 0.
    message.put("comments", 1);
    message.save();
    comment(message, "first");

    ActivityController<MainActivity> main = commuterCenter();
    ListView list = main.get().findViewById(R.id.messages_list);
    waitFor("the message", () -> mine(list, id) == 1);
    list.getAdapter().getView(position(list, "by Cy " + id), null, list).findViewById(R.id.comment).performClick();
    // Running pending transactions shows the comments dialog immediately, so send can be pressed
    // before the post has been fetched.
    main.get().getSupportFragmentManager().executePendingTransactions();
    Dialog comments = ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("commentsFragment")).getDialog();
    EditText field = comments.findViewById(R.id.new_comment_edittext);
    field.setText("second");
    comments.findViewById(R.id.send_comment).performClick(); // before the post is fetched
    // Right after the click, the typed text is still in the field.
    assertEquals("second", field.getText().toString());
    ListView commentList = comments.findViewById(R.id.comments);
    waitFor("the comment", () -> commentList.getChildCount() == 1);

    commentList.getChildAt(0).findViewById(R.id.delete_comment).performClick();
    getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    // The dialog is dismissed straight after the delete is confirmed, so the count reaches 0 only
    // if the delete carries on without the dialog.
    comments.dismiss();
    waitFor("the count down", () -> message.fetch().getInt("comments") == 0);
    // Idling at the end lets the remaining callbacks run before the test ends.
    idle(200);
  }

  /**
   * Builds and sets up MainActivity, picks the commuter-center drawer item and idles 200 ms so the
   * fragment attaches. Callers get the controller so they can pause and restart the activity.
   */
  private static ActivityController<MainActivity> commuterCenter() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cc, 0);
    idle(200);
    return main;
  }

  /**
   * Taps the row's comment button and returns the dialog of the fragment tagged commentsFragment;
   * if the fragment has not been added within 200 ms, getDialog is called on null and throws.
   */
  private static Dialog comments(ActivityController<MainActivity> main, View row) {
    row.findViewById(R.id.comment).performClick();
    idle(200);
    return ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("commentsFragment")).getDialog();
  }

  /**
   * Package-visible. Signing up also makes the new user the current Parse user, which comment()
   * depends on.
   */
  static ParseUser signUp(String name) throws Exception {
    ParseUser user = new ParseUser();
    user.setUsername(name);
    user.setPassword("secret");
    user.signUp();
    return user;
  }

  /**
   * Saves a comment linked to the message, authored by whoever is the current Parse user at call
   * time.
   */
  private static void comment(ParseObject message, String text) throws Exception {
    ParseObject comment = new ParseObject("CCMessageComment");
    comment.put("user", ParseUser.getCurrentUser());
    comment.put("comment", text);
    comment.put("ccmessage", message);
    comment.save();
  }

  /** A square PNG of the given side, as a Parse file. */
  private static ParseFile png(int side) {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument has no effect; the bitmap is blank, and only its
    // size matters.
    Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    return new ParseFile("p.png", png.toByteArray());
  }

  /** The width of the bitmap the image view shows, or -1 for none. */
  private static int width(View row, int image) {
    // Anything other than a BitmapDrawable, including null, counts as no bitmap.
    Drawable shown = ((ImageView) row.findViewById(image)).getDrawable();
    return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
  }

  /**
   * Returns the adapter position of the first post whose text equals the given text, skipping null
   * items, and throws an AssertionError when none matches.
   */
  private static int position(ListView list, String text) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item != null && text.equals(((ParseObject) item).getString("message"))) {
        return i;
      }
    }
    throw new AssertionError("No post " + text);
  }

  /** The user picks a photo in the chooser the button opened. */
  static void pickPhoto(Activity activity, int button, String id) {
    activity.findViewById(button).performClick();
    // Answers the intent the button started for a result with RESULT_OK and the photo URI as data.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(photo(activity, id)));
  }

  /** A content URI of an 800x600 PNG, as a gallery app serves it. */
  static Uri photo(Context context, String id) {
    // Appending the run's id makes each run's URI distinct.
    Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // The supplier makes a new stream on every open, so the image can be read more than once.
    shadowOf(context.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
    return photo;
  }

  /**
   * Counts adapter items whose message ends with this run's id; String.valueOf turns a missing
   * message into "null", which does not match.
   */
  private static int mine(ListView list, String id) {
    int n = 0;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      n += item != null && String.valueOf(((ParseObject) item).getString("message")).endsWith(id) ? 1 : 0;
    }
    return n;
  }
}
