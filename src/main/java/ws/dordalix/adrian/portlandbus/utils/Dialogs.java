/*
 * Builds Android dialogs but does not show them, so callers must call show(). The progress dialog
 * cannot be cancelled by the user. The alert dialog can be cancelled, and its buttons route clicks
 * to the nested Dialogs.Callback when one is given.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class Dialogs {

  public static ProgressDialog loadingDialog(Context context, String message) {
    final ProgressDialog progress = new ProgressDialog(context);
    // Back and outside taps do not close it, so the caller must dismiss it when loading ends.
    progress.setCancelable(false);
    progress.setIndeterminate(true);
    progress.setMessage(message);
    return progress;
  }

  public static Dialog message(Context context, String title, String message) {
    // With no labels and no callback, this yields a single "OK" button that dismisses the dialog.
    return message(context, title, message, null, null, null);
  }

  public static Dialog message(
      Context context,
      String title,
      String message,
      String positiveButton,
      String negativeButton,
      final Callback callback) {

    AlertDialog.Builder builder =
        new AlertDialog.Builder(context).setCancelable(true).setTitle(title).setMessage(message);

    // A click is forwarded only when both a label and a callback are present. A label alone gets a
    // null listener.
    if (positiveButton != null && callback != null) {
      builder.setPositiveButton(
          positiveButton,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              callback.onPositiveClick(dialog, which);
            }
          });
    } else if (positiveButton != null) {
      builder.setPositiveButton(positiveButton, null);
    } else {
      builder.setPositiveButton(
          "OK",
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
    }

    // A negative button appears only when a label is given, and there is no default for it.
    if (negativeButton != null && callback != null) {
      builder.setNegativeButton(
          negativeButton,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              callback.onNegativeClick(dialog, which);
            }
          });
    } else if (negativeButton != null) {
      builder.setNegativeButton(negativeButton, null);
    }

    return builder.create();
  }

  /**
   * Implementers must supply both methods, even when the dialog has only a positive button.
   */
  public static interface Callback {
    void onPositiveClick(DialogInterface dialog, int which);

    void onNegativeClick(DialogInterface dialog, int which);
  }
}
