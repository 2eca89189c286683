/*
 * Tests the message composer, NewMessageActivity, when it is opened by a share intent. The Send
 * button's colour tracks whether there is trimmed text longer than four characters or an attached
 * image. A shared file that fails to decode as an image produces an error toast instead of
 * finishing. A share made while signed out redirects to login first. Sign-up and the sample photo
 * come from CommuterCenterFragmentTest. System.nanoTime makes each user name and file URI distinct
 * between runs.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {

  /** Send is active (white on the primary colour) for trimmed text longer than 4 characters or an image. */
  @Test public void sendNeedsTextLongerThanFourCharactersOrAnImage() throws Exception {
    CommuterCenterFragmentTest.signUp("Cy " + System.nanoTime());
    Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,
        CommuterCenterFragmentTest.photo(RuntimeEnvironment.getApplication(), "7"));
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class, share).setup().get();
    EditText text = composer.findViewById(R.id.new_message);
    TextView send = composer.findViewById(R.id.send_message);
    // The white text colour is the "active" marker; every later check compares Send's current
    // colour with it.
    int active = composer.getResources().getColor(R.color.white);
    // Only the image is attached and there is no text, yet Send is already active.
    assertEquals(active, send.getCurrentTextColor());
    composer.findViewById(R.id.message_remove_photo).performClick();
    // "  hey! " trims to "hey!", which is 4 characters and not more than 4, so once the photo is
    // removed Send turns inactive.
    text.setText("  hey! ");
    assertNotEquals(active, send.getCurrentTextColor());
    // Clicking while inactive must not send anything; the later null-toast check also covers this
    // click.
    send.performClick();
    // The provider is registered under the media authority before the take-photo click, because
    // the camera flow reaches that authority.
    Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    composer.findViewById(R.id.take_photo).performClick();
    // The camera request is answered with RESULT_CANCELED and no data, as when the user backs out
    // without a picture.
    shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    send.performClick(); // no photo was taken
    assertNull(ShadowToast.getLatestToast());
    // "hey!!" is 5 characters, longer than 4, so Send becomes active again.
    text.setText("hey!!");
    assertEquals(active, send.getCurrentTextColor());
    send.performClick();
    // After a send, the button stays disabled until the activity finishes.
    assertFalse(send.isEnabled());
    TestSupport.waitFor("the message sent", composer::isFinishing);
  }

  /** A shared file that is no image is not sent: an error shows and the composer stays. */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void aFileThatIsNoImageIsNotSent() throws Exception {
    CommuterCenterFragmentTest.signUp("Cy " + System.nanoTime());
    // A fresh content URI is registered with a stream holding plain text. The intent still claims
    // image/png, so only decoding can reveal that it is no image.
    Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/" + System.nanoTime());
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(file,
        () -> new ByteArrayInputStream("no image".getBytes()));
    Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, file);
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class, share).setup().get();
    composer.findViewById(R.id.send_message).performClick();
    assertEquals("There was an error", ShadowToast.getTextOfLatestToast());
    assertFalse(composer.isFinishing());
  }

  /** The device's media provider: the platform has it scan the camera's output file. */
  public static class Media extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    /**
     * call answers with an empty Bundle rather than null; every other operation reports no rows
     * and no result.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
  }

  /**
   * Opening with create() alone while signed out is enough for the composer to finish and start
   * LoginActivity. After signUp, a fully set-up composer fills the message field with EXTRA_TEXT.
   */
  @Test public void aSharedTextOpensTheComposerWithItOnceLoggedIn() throws Exception {
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bus 12 is late");
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class, share).create().get();
    assertTrue(composer.isFinishing());
    assertEquals(LoginActivity.class.getName(), shadowOf(composer).getNextStartedActivity().getComponent().getClassName());
    CommuterCenterFragmentTest.signUp("Cy " + System.nanoTime());
    composer = Robolectric.buildActivity(NewMessageActivity.class, share).setup().get();
    assertEquals("Bus 12 is late", ((EditText) composer.findViewById(R.id.new_message)).getText().toString());
  }
}
