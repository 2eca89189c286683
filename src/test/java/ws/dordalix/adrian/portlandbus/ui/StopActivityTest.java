package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.models.Favorite;

@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {

  static String texts(Dialog d) { return TestSupport.texts(d.getWindow().getDecorView()).toString(); }

  @Test public void explore() throws Exception {
    final StopActivity activity = Robolectric.buildActivity(StopActivity.class,
        StopActivity.intent(RuntimeEnvironment.getApplication(), "8334", "Pioneer Square North MAX Station")).setup().get();
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.as_arrivals);
    TestSupport.waitFor("arrivals", () -> list.getAdapter().getItemCount() > 0);
    TestSupport.idle(300);
    activity.findViewById(R.id.as_fav).performClick();
    TestSupport.idle(300);
    DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addFavoriteDialog");
    AlertDialog d = (AlertDialog) f.getDialog();
    RecyclerView toggles = (RecyclerView) d.findViewById(R.id.asaf_toggles);
    toggles.getChildAt(0).performClick();
    ((EditText) d.findViewById(R.id.asaf_name)).setText("Work");
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.waitFor("saved", () -> Favorite.load("8334") != null);
    TestSupport.idle(300);
    System.out.println("FAV " + Favorite.load("8334"));
    View root = activity.findViewById(android.R.id.content);
    System.out.println("SCREEN " + TestSupport.texts(root));
    View undo = activity.findViewById(android.support.design.R.id.snackbar_action);
    undo.performClick();
    TestSupport.idle(300);
    System.out.println("AFTER UNDO " + Favorite.load("8334"));

    // photo
    activity.findViewById(R.id.as_addphoto).performClick();
    Dialog ask = ShadowDialog.getLatestDialog();
    System.out.println("ASK " + texts(ask));
    ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    System.out.println("PICKER " + picker + " " + picker.getExtras());
    BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "jpg", bytes);
    Uri uri = Uri.parse("content://media/external/images/media/42");
    Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
    Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    TestSupport.waitFor("thanks", () -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    System.out.println("RESULT " + texts(ShadowDialog.getLatestDialog()));
    TestSupport.idle(2000);
    ImageView pic = (ImageView) activity.findViewById(R.id.as_stop_photo);
    System.out.println("PIC " + pic.getDrawable() + " " + Shadows.shadowOf(pic.getDrawable()).getCreatedFromResId());
  }
}
