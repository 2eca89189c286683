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

  static Object invoke(Class<?> c, Object o, String m) throws Exception { java.lang.reflect.Method mm = c.getDeclaredMethod(m); mm.setAccessible(true); return mm.invoke(o); }
  static Object field(Object o, String f) throws Exception { for (java.lang.reflect.Field ff : o.getClass().getDeclaredFields()) { if (ff.getName().toLowerCase().contains(f.toLowerCase())) { ff.setAccessible(true); return ff.getName() + "=" + ff.get(o); } } return "nofield"; }
  static void settle(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!c.call()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
      Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
  static void dump(View v, String ind) {
    System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + (v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : ""));
    if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
  }

  @Test public void explore() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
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
    settle("saved", () -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
    System.out.println("FAV " + Favorite.load("8334"));
    View root = activity.findViewById(android.R.id.content);
    System.out.println("SCREEN " + TestSupport.texts(root));
    View undo = activity.findViewById(android.support.design.R.id.snackbar_action);
    undo.performClick();
    TestSupport.idle(300);
    System.out.println("AFTER UNDO " + Favorite.load("8334"));
    activity.findViewById(R.id.as_fav).performClick();
    settle("dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("addFavoriteDialog") != null);
    d = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addFavoriteDialog")).getDialog();
    System.out.println("DIALOG2 " + texts(d));
    toggles = (RecyclerView) d.findViewById(R.id.asaf_toggles);
    toggles.getChildAt(0).performClick();
    toggles.getChildAt(1).performClick();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle("saved2", () -> Favorite.load("8334") != null);
    System.out.println("SAVED2 " + Favorite.load("8334") + " " + TestSupport.texts(root));
    activity.findViewById(R.id.as_fav).performClick();
    settle("dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("addFavoriteDialog") != null);
    d = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addFavoriteDialog")).getDialog();
    System.out.println("DIALOG3 " + texts(d));
    toggles = (RecyclerView) d.findViewById(R.id.asaf_toggles);
    for (int i = 0; i < toggles.getChildCount(); i++) System.out.println("T " + ((android.widget.ToggleButton) toggles.getChildAt(i)).getText() + " " + ((android.widget.ToggleButton) toggles.getChildAt(i)).isChecked());
    toggles.getChildAt(0).performClick();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle("snack3", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null && Favorite.load("8334").getLines().length != 2);
    System.out.println("SAVED3 " + Favorite.load("8334") + " " + TestSupport.texts(root));
    // photo
    activity.findViewById(R.id.as_addphoto).performClick();
    Dialog ask = ShadowDialog.getLatestDialog();
    System.out.println("ASK " + texts(ask));
    ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    System.out.println("PICKER " + picker + " " + picker.getExtras());
    BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "jpg", bytes);
    Uri uri = Uri.parse("content://media/external/images/media/42");
    Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
    Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    System.out.println("LATEST " + ShadowDialog.getLatestDialog());
    TestSupport.waitFor("thanks", () -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    System.out.println("RESULT " + texts(ShadowDialog.getLatestDialog()));
    TestSupport.idle(2000);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.idle(2000);
    RecyclerView fl = (RecyclerView) main.findViewById(R.id.ff_favorites);
    fl.scrollToPosition(fl.getAdapter().getItemCount() - 1);
    TestSupport.idle(500);
    System.out.println("HOME " + TestSupport.texts(main.findViewById(R.id.ff_favorites)));

    ImageView pic = (ImageView) activity.findViewById(R.id.as_stop_photo);
    System.out.println("PIC " + pic.getDrawable() + " " + Shadows.shadowOf(pic.getDrawable()).getCreatedFromResId());
  }
}
