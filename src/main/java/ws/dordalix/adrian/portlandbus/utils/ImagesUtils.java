package ws.dordalix.adrian.portlandbus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class ImagesUtils {

  private static final Logger LOG = Logger.forTag("Images");

  /**
   * Returns null for a null URI, a read failure or bytes that are no image; an unreadable
   * orientation only leaves the photo unrotated.
   */
  public static ByteArrayOutputStream getPhoto(Context context, Uri imageURI) {
    try {
      if (imageURI != null) {
        int rotate = 0;
        try {
          ExifInterface exif = new ExifInterface(context.getContentResolver().openInputStream(imageURI));
          int orient =
              exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

          switch (orient) {
            case ExifInterface.ORIENTATION_ROTATE_90:
              rotate = 90;
              break;
            case ExifInterface.ORIENTATION_ROTATE_180:
              rotate = 180;
              break;
            case ExifInterface.ORIENTATION_ROTATE_270:
              rotate = 270;
              break;
          }
        } catch (Exception e) {
          LOG.e("Error getting orientation", e);
        }

        InputStream iStream = context.getContentResolver().openInputStream(imageURI);

        byte[] inputData = Utils.getBytes(iStream);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inTempStorage = new byte[16 * 1024];
        Bitmap originalPhoto;
        try {
          originalPhoto = BitmapFactory.decodeByteArray(inputData, 0, inputData.length, opt);
        } catch (OutOfMemoryError e) {
          // After running out of memory, the decode is retried at a quarter of each side, which is
          // a sixteenth of the pixels.
          opt.inSampleSize = 4;
          originalPhoto = BitmapFactory.decodeByteArray(inputData, 0, inputData.length, opt);
        }
        // Bytes that are no image decode to null.
        if (originalPhoto == null) {
          return null;
        }
        // Any image over 640x480 is shrunk, keeping the aspect ratio: one wider than 640 to width
        // 640, e.g. 3000x4000 becomes 640x853; another to height 480, e.g. 480x800 becomes 288x480.
        if (originalPhoto.getHeight() > 480 || originalPhoto.getWidth() > 640) {
          float originalWidth = originalPhoto.getWidth();
          float originalHeight = originalPhoto.getHeight();

          float multFactor = originalWidth > 640 ? 640 / originalWidth : 480 / originalHeight;
          originalPhoto =
              Bitmap.createScaledBitmap(
                  originalPhoto, Math.round(originalWidth * multFactor), Math.round(originalHeight * multFactor), true);
        }
        // Rotation runs after scaling, so the size limits apply to the unrotated image.
        if (rotate != 0) {
          Matrix matrix = new Matrix();
          matrix.postRotate(rotate);
          // the source region is the whole unrotated bitmap; the matrix does the rotation
          originalPhoto =
              Bitmap.createBitmap(
                  originalPhoto,
                  0,
                  0,
                  originalPhoto.getWidth(),
                  originalPhoto.getHeight(),
                  matrix,
                  true);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The photo is written into the returned stream as JPEG at quality 40 out of 100.
        originalPhoto.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        return stream;
      }
    } catch (IOException e) {
      LOG.e("Problem getting the image", e);
    }

    return null;
  }

  public static Drawable getHeaderDrawable(Context context) {
    return context.getResources().getDrawable(getPortlandDrawableId());
  }

  public static int getPortlandDrawableId() {
    Calendar c = Calendar.getInstance();
    int hour = c.get(Calendar.HOUR_OF_DAY);

    // Hours 6–7 give dawn, 8–17 day, 18–20 dusk and 21–5 night; this initial value is always
    // replaced.
    int drawableId = R.drawable.portlandday;
    if (hour > 5 && hour < 8) {
      drawableId = R.drawable.portlanddawn;
    } else if (hour >= 8 && hour < 18) {
      drawableId = R.drawable.portlandday;
    } else if (hour >= 18 && hour < 21) {
      drawableId = R.drawable.portlanddusk;
    } else {
      drawableId = R.drawable.portlandnight;
    }
    return drawableId;
  }
}
