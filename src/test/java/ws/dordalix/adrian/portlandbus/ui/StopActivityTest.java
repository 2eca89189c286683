/*
 * Robolectric tests of the stop screen, driven through its views and dialogs. They cover opening
 * stop 8334 and waiting for its arrivals, adding a favourite (refused with no line chosen, then
 * saved with Red and a name), editing a favourite from the home list and undoing the edit, and
 * adding stop photos, including an unreadable one and one with an Exif orientation. A dialog is
 * found by how the texts of the latest dialog Robolectric recorded begin, so each step must act on
 * it before another dialog opens. Photos go in through pick(), which answers the activity's
 * chooser with a fresh content URI.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.tumblr.remember.Remember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.models.Alarm;
import ws.dordalix.adrian.portlandbus.models.Favorite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stop screen, adding and editing its favourite, and stop photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StopActivityTest {

  /**
   * Stop id shared by open(), the Favorite.load checks and the second test's saved favourite, so
   * Favorite.load(STOP) reads what the dialogs saved.
   */
  private static final String STOP = "8334";

  @Test public void aStopShowsItsArrivalsBecomesAFavoriteAndGetsAPhoto() throws Exception {
    // Arrivals as clock times, which the pattern below checks: one or two hour digits, a colon and
    // two minute digits, as in 9:05 or 12:40.
    Remember.putString("pref_format", "time");
    StopActivity activity = open();
    assertEquals("Pioneer Square North MAX Station",
        ((CollapsingToolbarLayout) activity.findViewById(R.id.as_collapsing_toolbar)).getTitle());
    assertTrue(((TextView) activity.findViewById(R.id.asa_time)).getText().toString().matches("\\d{1,2}:\\d\\d"));
    assertTrue(TestSupport.texts(activity.findViewById(R.id.as_arrivals)).contains("MAX  Red Line to Airport"));

    activity.findViewById(R.id.as_fav).performClick();
    AlertDialog dialog = dialog("[Add Favorite, Blue, Red");
    // Saving at once, with no line toggled on, must bring up the refusal in a new dialog and store
    // nothing.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until("the refusal", () -> latestTexts().contains("You have to select at least one line before saving your favorite"));
    assertNull(Favorite.load(STOP));

    activity.findViewById(R.id.as_fav).performClick();
    dialog = dialog("[Add Favorite");
    // Index 1 is Red (90), so the saved lines must come out as just "90".
    toggle(dialog, 1).performClick();
    ((EditText) dialog.findViewById(R.id.asaf_name)).setText("Work");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Your favorite has been added to the home screen", snackbar(activity));
    assertArrayEquals(new String[]{"90"}, Favorite.load(STOP).getLines());
    assertEquals("Work", Favorite.load(STOP).getName());

    final ImageView photo = (ImageView) activity.findViewById(R.id.as_stop_photo);
    final Drawable before = photo.getDrawable();
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A new TYPE_INT_RGB image is all black; its content is never checked here, only that the
    // upload succeeds and the view changes.
    ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    pick(activity, () -> new ByteArrayInputStream(jpeg.toByteArray()));
    TestSupport.waitFor("the upload", () -> latestTexts().contains("Thank you!"));
    // Robolectric gives -1 for a drawable not made from a resource, so this holds only once the
    // view shows an image that is not one of the app's resources.
    TestSupport.waitFor("the photo", () -> photo.getDrawable() != before
        && shadowOf(photo.getDrawable()).getCreatedFromResId() == -1);
  }

  @Test public void anEditFromTheHomeScreenKeepsColorAndAlarmsAndUndoShowsItAsItWas() throws Exception {
    // Red (90) is left out of the original lines, and a colour and one alarm are set, so the edit
    // can be checked for keeping the last two.
    Favorite saved = new Favorite();
    saved.setStopId(STOP);
    saved.setName("Home");
    saved.setOriginalName("Pioneer Square North MAX Station");
    saved.setLocation(new LatLng(45.5192, -122.6794));
    saved.setLines(new String[]{"100"});
    saved.setOriginalLines(new String[]{"100", "90"});
    saved.setColor("#FF0000");
    saved.getAlarms().add(new Alarm());
    saved.save();
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    final RecyclerView home = (RecyclerView) main.findViewById(R.id.ff_favorites);
    TestSupport.waitFor("the favourite", () -> TestSupport.texts(home).contains("Home"));
    home.findViewById(R.id.ffi_container).performLongClick();
    // The long click opens a platform AlertDialog, not the support one, hence this cast; its item
    // 1 opens the edit dialog checked below.
    shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    AlertDialog dialog = dialog("[Edit Favorite");
    assertEquals("Home", ((EditText) dialog.findViewById(R.id.asaf_name)).getText().toString());
    assertTrue(toggle(dialog, 0).isChecked());
    assertFalse(toggle(dialog, 1).isChecked());
    toggle(dialog, 1).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Your favorite has been updated", snackbar(main));
    Favorite edited = Favorite.load(STOP);
    assertEquals(2, edited.getLines().length);
    assertEquals("#FF0000", edited.getColor());
    assertEquals(1, edited.getAlarms().size());

    main.findViewById(android.support.design.R.id.snackbar_action).performClick();
    // Moves the main looper's clock 100 ms on and runs what falls due, so the undo is applied and
    // the home list redrawn before the checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertArrayEquals(new String[]{"100"}, Favorite.load(STOP).getLines());
    String shown = TestSupport.texts(home).toString();
    assertTrue(shown.contains("Home, MAX Blue Line") && !shown.contains("MAX Red Line"));
  }

  @Test public void aPictureThatCannotBeReadOrIsMissingShowsTheErrorDialog() throws Exception {
    StopActivity activity = open();
    // A stream that fails on its first read, standing for a picked file that cannot be read.
    pick(activity, () -> new InputStream() {
      @Override public int read() throws IOException {
        throw new IOException("the file could not be read");
      }
    });
    TestSupport.waitFor("the error", () -> latestTexts().contains(
        "Something bad happened and we are sorry about that. Would you mind trying again?"));
    assertFalse("the progress dialog is closed", progressShown());

    Dialog error = ShadowDialog.getLatestDialog();
    activity.onActivityResult(0, Activity.RESULT_OK, null); // a picker that answers without an intent
    // A different dialog object shows the null intent raised the error anew rather than leaving
    // the earlier one as the latest.
    assertTrue(ShadowDialog.getLatestDialog() != error && latestTexts().contains("Something bad happened"));
    assertFalse("the progress dialog is closed", progressShown());
  }

  /** A photo that the camera took sideways (its Exif orientation says so) is uploaded upright. */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void aSidewaysPhotoIsUploadedUpright() throws Exception {
    // A stop of its own, so that no photo but this one can show.
    StopActivity activity = Robolectric.buildActivity(StopActivity.class, StopActivity.intent(
        RuntimeEnvironment.getApplication(), String.valueOf(System.nanoTime()), "New stop")).setup().get();
    final ImageView photo = (ImageView) activity.findViewById(R.id.as_stop_photo);
    final Drawable before = photo.getDrawable();
    // A pattern, so that the JPEG is as big as a photo: the Exif reader wants 5,000 bytes at least.
    BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
    // The value changes from pixel to pixel so compression cannot shrink the JPEG below that size;
    // pixel (1,1), for example, is 3 + 5000 + 77 = 5080.
    for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, x * 3 + y * 5000 + x * y * 77);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    // After the JPEG's start: an Exif segment whose one entry is the orientation 6, turned 90 degrees.
    final byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
        0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
    final ByteArrayOutputStream sideways = new ByteArrayOutputStream();
    // The JPEG's first two bytes go first, then the Exif segment, then everything from offset 2,
    // so the segment directly follows the start marker.
    sideways.write(jpeg.toByteArray(), 0, 2);
    sideways.write(exif);
    sideways.write(jpeg.toByteArray(), 2, jpeg.size() - 2);
    pick(activity, () -> new ByteArrayInputStream(sideways.toByteArray()));
    TestSupport.waitFor("the photo", () -> photo.getDrawable() != before);
    // Under NATIVE graphics the bitmap is really decoded; the image was 160 wide and 120 high, so
    // width 120 and height 160 show a quarter turn.
    assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
  }

  /**
   * Returns only once the arrivals list has a row, so callers can read arrivals and click at once.
   */
  private static StopActivity open() {
    StopActivity activity = Robolectric.buildActivity(StopActivity.class, StopActivity.intent(
        RuntimeEnvironment.getApplication(), STOP, "Pioneer Square North MAX Station")).setup().get();
    final RecyclerView arrivals = (RecyclerView) activity.findViewById(R.id.as_arrivals);
    TestSupport.waitFor("the arrivals", () -> arrivals.getChildCount() > 0);
    return activity;
  }

  /**
   * Polls until the latest dialog's texts begin with the prefix, which starts with "[" as their
   * string form does, then returns that dialog; fails after 20 seconds.
   */
  private static AlertDialog dialog(String texts) throws Exception {
    until("the dialog", () -> latestTexts().startsWith(texts));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The line toggles show Blue (100), then Red (90). */
  private static ToggleButton toggle(AlertDialog dialog, int index) {
    return (ToggleButton) ((RecyclerView) dialog.findViewById(R.id.asaf_toggles)).getChildAt(index);
  }

  /** The snackbar's text; the looper's clock stays put so it is still shown. */
  private static String snackbar(final Activity activity) throws Exception {
    until("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
    return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
  }

  /** Upload photo, then the picker answers with a content URI of these streams. */
  private static void pick(StopActivity activity, Supplier<InputStream> stream) {
    activity.findViewById(R.id.as_addphoto).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs what the click posted to the main looper before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The chooser carries the actual request in EXTRA_INTENT, which must ask for content.
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // nanoTime gives each pick its own URI, so a supplier registered by an earlier pick is never
    // the one read.
    Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, stream);
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
  }

  private static boolean progressShown() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
    }
    return false;
  }

  private static String latestTexts() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Empty while no dialog has been shown, so startsWith and contains checks stay false and the
    // polls keep waiting.
    return dialog == null ? "" : TestSupport.texts(dialog.getWindow().getDecorView()).toString();
  }

  private static void until(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      // idle() runs what was posted to the main looper meanwhile; the 20 ms sleep gives work off
      // the main thread time between checks.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
