package ws.dordalix.adrian.portlandbus.utils.log;

import android.util.Log;

import java.util.Arrays;

/**
 * Thin wrapper over android.util.Log. Messages are String.format patterns; a Throwable given as
 * the last argument is logged as the exception, not formatted. For example,
 * LOG.e("Error %s", 404) logs "Error 404" and LOG.e("Error parsing bus", e) logs the message with
 * e's stack trace.
 */
public class Logger {

  /** The part of the app a logger belongs to; it prefixes every message, e.g. "[UI] ..." */
  public enum Feature {
    REQUEST, SERVICES, UI
  }

  private final String tag;
  private final Feature feature;

  private Logger(String tag, Feature feature) {
    this.tag = tag;
    this.feature = feature;
  }

  public static Logger forTag(String tag) {
    return new Logger(tag, null);
  }

  public Logger andFeature(Feature feature) {
    return new Logger(tag, feature);
  }

  public void d(String format, Object... args) {
    Throwable th = throwableOf(args);
    Log.d(tag, message(format, args, th), th);
  }

  public void e(String format, Object... args) {
    Throwable th = throwableOf(args);
    Log.e(tag, message(format, args, th), th);
  }

  public void wtf(String format, Object... args) {
    Throwable th = throwableOf(args);
    Log.wtf(tag, message(format, args, th), th);
  }

  private static Throwable throwableOf(Object[] args) {
    if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
      return (Throwable) args[args.length - 1];
    }
    return null;
  }

  /**
   * Formats only when arguments remain after the trailing Throwable, so a message with a literal
   * '%' and no arguments is logged as it is.
   */
  private String message(String format, Object[] args, Throwable th) {
    int count = (args == null ? 0 : args.length) - (th != null ? 1 : 0);
    String msg = count > 0 ? String.format(format, Arrays.copyOf(args, count)) : format;
    return feature != null ? "[" + feature + "] " + msg : msg;
  }
}
