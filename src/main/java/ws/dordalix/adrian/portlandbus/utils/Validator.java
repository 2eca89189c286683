/*
 * Wraps Android's URL and e-mail checks, and the e-mail check rejects null or empty text before
 * matching.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.util.Patterns;
import android.webkit.URLUtil;

public class Validator {

    public static boolean isURLValid(String text) {
        return URLUtil.isValidUrl(text);
    }

    public static boolean isEmailValid(String text) {
        return (!Strings.isNullOrEmpty(text)) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

}
