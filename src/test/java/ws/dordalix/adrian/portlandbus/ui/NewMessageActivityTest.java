package ws.dordalix.adrian.portlandbus.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {

  /** Send turns active (primary colour) only for trimmed text longer than 4 characters or an image. */
  @Test public void sendIsAllowedForTextLongerThanFourCharactersOrAnImage() throws Exception {
    CommuterCenterFragmentTest.signUp("Cy " + System.nanoTime());
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
    EditText text = composer.findViewById(R.id.new_message);
    TextView send = composer.findViewById(R.id.send_message);
    int active = composer.getResources().getColor(R.color.white);
    int inactive = composer.getResources().getColor(R.color.md_grey_500);

    text.setText("  hey! ");
    assertEquals(inactive, send.getCurrentTextColor());
    send.performClick();
    assertNull(ShadowToast.getLatestToast());
    text.setText("hey!!");
    assertEquals(active, send.getCurrentTextColor());
    text.setText("");
    CommuterCenterFragmentTest.pickPhoto(composer, R.id.attach_photo, "1");
    assertEquals(active, send.getCurrentTextColor());
    composer.findViewById(R.id.message_remove_photo).performClick();
    assertEquals(inactive, send.getCurrentTextColor());
  }

  @Test public void aShareFromAnotherAppStartsTheComposerWithItOnceLoggedIn() throws Exception {
    Intent shareText = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bus 12 is late");
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class, shareText).create().get();
    assertTrue(composer.isFinishing());
    assertEquals(LoginActivity.class.getName(), shadowOf(composer).getNextStartedActivity().getComponent().getClassName());

    CommuterCenterFragmentTest.signUp("Cy " + System.nanoTime());
    composer = Robolectric.buildActivity(NewMessageActivity.class, shareText).setup().get();
    assertEquals("Bus 12 is late", ((EditText) composer.findViewById(R.id.new_message)).getText().toString());

    Uri image = CommuterCenterFragmentTest.photo(composer, "7");
    composer = Robolectric.buildActivity(NewMessageActivity.class, new Intent(Intent.ACTION_SEND)
        .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)).setup().get();
    assertEquals(View.VISIBLE, composer.findViewById(R.id.image_viewer).getVisibility());
    assertEquals(composer.getResources().getColor(R.color.white),
        ((TextView) composer.findViewById(R.id.send_message)).getCurrentTextColor());
  }
}
