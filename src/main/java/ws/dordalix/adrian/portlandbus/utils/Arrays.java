/*
 * Reports whether the array holds an element equal to the value, returning false without scanning
 * when Strings.isTrimmedNullOrEmpty(value) is true.
 */
package ws.dordalix.adrian.portlandbus.utils;

public class Arrays {

  public static boolean contains(String[] array, String value) {
    boolean found = false;
    if (!Strings.isTrimmedNullOrEmpty(value)) {
      for (String val : array) {
        if (val.equals(value)) {
          found = true;
          break;
        }
      }
    }
    return found;
  }
}
