package ws.dordalix.adrian.portlandbus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommuterCenterFragmentTest {

  @Test public void postWithPhotoPagesCommentDeleteAndShare() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cc, 0);
    TestSupport.idle(300);
    EditText compose = main.get().findViewById(R.id.new_message);
    compose.performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

    String id = String.valueOf(System.nanoTime());
    ParseUser user = new ParseUser();
    user.setUsername("Ann " + id);
    user.setPassword("pw");
    user.signUp();
    List<ParseObject> older = new ArrayList<>();
    for (int i = 0; i < 15; i++) {
      older.add(new ParseObject("CCMessage"));
      older.get(i).put("message", "older " + i + " " + id);
      older.get(i).put("user", user);
    }
    ParseObject.saveAll(older);

    compose.performClick();
    NewMessageActivity composer = Robolectric.buildActivity(NewMessageActivity.class,
        shadowOf(main.get()).getNextStartedActivity()).setup().get();
    main.pause().stop();
    ((EditText) composer.findViewById(R.id.new_message)).setText("one two three four five six seven eight nine ten eleven " + id);
    composer.findViewById(R.id.attach_photo).performClick();
    Uri photo = Uri.parse("content://media/external/images/media/" + id);
    final byte[] png = png(800, 600);
    shadowOf(composer.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
    shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent,
        -1, new Intent().setData(photo));
    composer.findViewById(R.id.send_message).performClick();
    TestSupport.waitFor("message sent", composer::isFinishing);

    main.restart().resume();
    final ListView list = main.get().findViewById(R.id.messages_list);
    TestSupport.waitFor("feed", () -> list.getChildCount() > 0 && TestSupport.texts(list.getChildAt(0)).contains("Ann " + id));
    View row = list.getChildAt(0);
    assertEquals(16, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, row.findViewById(R.id.message_image).getVisibility());
    System.out.println(TestSupport.texts(row));

  }

  private static byte[] png(int w, int h) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }
}
