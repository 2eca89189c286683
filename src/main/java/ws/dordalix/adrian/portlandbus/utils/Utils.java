package ws.dordalix.adrian.portlandbus.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.StopArrival;

public class Utils {

  /** Package of the TriMet Tickets app */
  private static final String TRIMET_TICKETS_PACKAGE = "com.globesherpa.trimet";

  /** An estimate more than this after the scheduled time counts as late (one minute) */
  private static final long LATE_AFTER_MILLIS = 60 * 1000;

  /** getOutputMediaFileUri's type for a picture */
  public static final int MEDIA_TYPE_IMAGE = 1;

  /**
   * True when the active network is connected now.
   */
  public static boolean hasConnection(Context context) {
    return isConnected(context);
  }

  /**
   * True when the active network is connected now; false with no network, or one still
   * connecting.
   */
  public static boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  /**
   * Opens the TriMet Tickets app when it is installed, else its page in the store (the store app,
   * or its web page when no store app is there).
   */
  public static void launchTrimetTickets(Context context) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(TRIMET_TICKETS_PACKAGE);
    if (intent == null) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TRIMET_TICKETS_PACKAGE));
      if (intent.resolveActivity(context.getPackageManager()) == null) {
        intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + TRIMET_TICKETS_PACKAGE));
      }
    }
    // The context may be a service or the application, which need a new task to start an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * A PendingIntent that opens the TriMet Tickets app, or null when the app is not installed.
   */
  public static PendingIntent trimetTicketsPendingIntent(Context context) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(TRIMET_TICKETS_PACKAGE);
    if (intent == null) {
      return null;
    }
    return PendingIntent.getActivity(context, 0, intent, 0);
  }

  /**
   * Density-independent pixels to pixels, rounded: 100dp is 100px at mdpi and 300px at xxhdpi.
   */
  public static int dpToPx(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * "#RRGGBB" in upper case, alpha dropped, e.g. 0xFF2E7D32 gives "#2E7D32"; Color.parseColor
   * reads it back as the opaque colour.
   */
  public static String colorToHex(int color) {
    return String.format("#%06X", 0xFFFFFF & color);
  }

  /**
   * Colour resource for an arrival time: 0 when there is no live estimate (only the schedule),
   * red when the estimate is more than a minute after the scheduled time, green otherwise
   * (on time, early, or no schedule to compare with).
   */
  public static int colorForArrival(StopArrival arrival) {
    if (arrival.getEstimated() == null) {
      return 0;
    }
    if (arrival.getScheduled() != null
        && arrival.getEstimated().getTime() - arrival.getScheduled().getTime() > LATE_AFTER_MILLIS) {
      return R.color.md_red_900;
    }
    return R.color.md_green_800;
  }

  /**
   * Reads the stream to its end into a byte array. The stream is left open.
   */
  public static byte[] getBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int len;
    while ((len = inputStream.read(buffer)) != -1) {
      byteBuffer.write(buffer, 0, len);
    }
    return byteBuffer.toByteArray();
  }

  /**
   * A Uri for a new, not yet written file in the public Pictures folder (PortlandBus
   * subfolder), for the camera to save a photo to. Type 1 is a picture; other types, or a folder
   * that cannot be made, give null.
   */
  public static Uri getOutputMediaFileUri(int type) {
    if (type != MEDIA_TYPE_IMAGE) {
      return null;
    }
    File mediaStorageDir = new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PortlandBus");
    if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
      return null;
    }
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return Uri.fromFile(new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg"));
  }
}
