package ws.dordalix.adrian.portlandbus.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;

import static org.junit.Assert.assertEquals;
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
    int active = composer.getResources().getColor(R.color.white);
    assertEquals(active, send.getCurrentTextColor());
    composer.findViewById(R.id.message_remove_photo).performClick();
    text.setText("  hey! ");
    assertNotEquals(active, send.getCurrentTextColor());
    send.performClick();
    assertNull(ShadowToast.getLatestToast());
    text.setText("hey!!");
    assertEquals(active, send.getCurrentTextColor());
  }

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
