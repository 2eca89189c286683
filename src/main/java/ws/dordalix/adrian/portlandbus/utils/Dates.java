/*
 * Turns a bus stop arrival into display text, always preferring the estimated time and falling
 * back to the scheduled one. Each public arrival method picks that date and hands it to the
 * private getTimeFrom, which reads Prefs.getTimeFormat() on every call. "time" yields only the
 * clock time. "both" yields relative text plus the clock time in parentheses. Any other value
 * yields relative text alone. The colorized variant wraps the same short text in HTML bold and
 * font tags. PrettyTime and the "h:mm" formatter are static instances shared by all callers.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.prettytime.PrettyTime;

import ws.dordalix.adrian.portlandbus.models.StopArrival;

public class Dates {

  private static final PrettyTime PRETTY_TIME = new PrettyTime();
  /**
   * A 12-hour pattern with no AM/PM marker, so 14:05 formats as "2:05".
   */
  private static final SimpleDateFormat SDF = new SimpleDateFormat("h:mm");

  public static String format(Date date) {
    return PRETTY_TIME.format(date);
  }

  /**
   * Milliseconds from now until the arrival, negative once it has passed.
   */
  public static long getTimeFromMillis(StopArrival arrival) {
    Date date = null;
    if (arrival.getEstimated() != null) {
      date = arrival.getEstimated();
    } else {
      date = arrival.getScheduled();
    }
    return (date.getTime() - System.currentTimeMillis());
  }

  public static String getColorizedTimeShortFrom(Context context, StopArrival arrival) {
    Date date = null;
    if (arrival.getEstimated() != null) {
      date = arrival.getEstimated();
    } else {
      date = arrival.getScheduled();
    }

    String text = getTimeFrom(date, true);

    int colorId = Utils.colorForArrival(arrival);
    // A color id of 0 means no color applies, so the plain text is returned.
    if (colorId != 0) {
      int color = context.getResources().getColor(colorId);
      // Masking to the low 24 bits drops the alpha channel, so 0xFFFF0000 becomes "#FF0000".
      text =
              "<b><font color='"
                      + String.format("#%06X", (0xFFFFFF & color))
                      + "'>"
                      + text
                      + "</font></b>";
    }
    return text;
  }

  public static String getTimeShortFrom(StopArrival arrival) {
    Date date = null;
    if (arrival.getEstimated() != null) {
      date = arrival.getEstimated();
    } else {
      date = arrival.getScheduled();
    }

    return getTimeFrom(date, true);
  }

  public static String getTimeFrom(StopArrival arrival) {
    Date date = null;
    if (arrival.getEstimated() != null) {
      date = arrival.getEstimated();
    } else {
      date = arrival.getScheduled();
    }

    return getTimeFrom(date, false);
  }

  private static String getTimeFrom(Date time, boolean shortFormat) {
    String clockTime = SDF.format(time);

    if (!Prefs.getTimeFormat().equals("time")) {
      long diffInMs = time.getTime() - System.currentTimeMillis();
      // toMinutes and toHours truncate, so a 95-minute gap gives hrs 1 and min 95 until the hour
      // is subtracted below.
      long min = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
      long hrs = TimeUnit.MILLISECONDS.toHours(diffInMs);

      StringBuilder sb = new StringBuilder();

      if (hrs > 0) {
        diffInMs -= TimeUnit.HOURS.toMillis(hrs);
        // After removing the whole hours, min holds only the remainder, e.g. 95 minutes gives 35.
        // That prints as "1h35m" short or "1 hr and 35 mins" long.
        min = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
        if (hrs > 1) {
          if (shortFormat) {
            sb.append(hrs + "h");
            if (min > 0) {
              sb.append(min + "m");
            }
          } else {
            sb.append(hrs + " hrs");
            if (min > 0) {
              sb.append(" and " + min + " mins");
            }
          }
        } else if (hrs == 1) {
          if (shortFormat) {
            sb.append("1h");
            if (min > 0) {
              sb.append(min + "m");
            }
          } else {
            sb.append("1 hr");
            if (min > 0) {
              sb.append(" and " + min + " mins");
            }
          }
        }
      } else {
        // Under one full minute, and any past arrival, truncates to 0 or less and shows "now". For
        // example, 59 seconds away gives min 0.
        if (min > 1) {
          if (shortFormat) {
            sb.append(min + "min");
          } else {
            sb.append(min + " minutes");
          }
        } else if (min == 1) {
          if (shortFormat) {
            sb.append("1min");
          } else {
            sb.append("1 minute");
          }
        } else {
          sb.append("now");
        }
      }
      // With "both", a 5-minute arrival shows as "5min (2:05)".
      if (Prefs.getTimeFormat().equals("both")) {
        sb.append(" (" + clockTime + ")");
      }
      return sb.toString();
    }

    return clockTime;
  }

  /**
   * Formats the epoch milliseconds with the shared pattern and returns null instead of throwing if
   * formatting fails.
   */
  private static String getFormattedTime(Date when) {
    String time = null;
    try {
      time = SDF.format(when.getTime());
    } catch (Exception e) {
      // do nothing
    }
    return time;
  }
}
