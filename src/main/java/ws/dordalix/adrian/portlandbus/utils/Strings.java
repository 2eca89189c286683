/*
 * String helpers: null and blank checks, mapping numeric route ids to short and full names for
 * rail and streetcar lines, joining line lists, cutting text to its first N words, and reading the
 * app version. The two name maps share the same keys. Ids missing from them give null, and
 * getNameListForLines then falls back to the raw id.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class Strings {

    /**
     * Short labels keyed by route id. getLineCodeFromMini searches this map in reverse, from label
     * to id.
     */
    static Map<String, String> linesMiniMatcher = new HashMap<>();
    static {
        linesMiniMatcher.put("90", "Red");
        linesMiniMatcher.put("100", "Blue");
        linesMiniMatcher.put("190", "Yellow");
        linesMiniMatcher.put("200", "Green");
        linesMiniMatcher.put("203", "WES");
        linesMiniMatcher.put("193", "NS");
        linesMiniMatcher.put("194", "CL");
    }

    /**
     * Full display names, using the same keys as linesMiniMatcher.
     */
    static Map<String, String> linesMatcher = new HashMap<>();
    static {
        linesMatcher.put("90", "MAX Red Line");
        linesMatcher.put("100", "MAX Blue Line");
        linesMatcher.put("190", "MAX Yellow Line");
        linesMatcher.put("200", "MAX Green Line");
        linesMatcher.put("203", "WES Commuter Rail");
        linesMatcher.put("193", "Streetcar - NS Line");
        linesMatcher.put("194", "Streetcar - CL Line");
    }

    public static boolean isNullOrEmpty(@Nullable String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isTrimmedNullOrEmpty(@Nullable String string) {
        // isNullOrEmpty runs first so trim is never called on null. "   " counts as empty.
        return isNullOrEmpty(string) || string.trim().length() == 0;
    }

    /**
     * Linear search over the labels with an exact, case-sensitive match. "Blue" gives "100",
     * "blue" gives null. The labels are distinct, so HashMap order cannot change the result.
     */
    public static String getLineCodeFromMini(String lineMini) {
        String codeFound = null;
        for (String code : linesMiniMatcher.keySet()) {
            if (linesMiniMatcher.get(code).equals(lineMini)) {
                codeFound = code;
                break;
            }
        }
        return codeFound;
    }

    public static String getMiniNameForLine(String key) {
        return linesMiniMatcher.get(key);
    }

    public static String getNameForLine(Long key) {
        // A null Long becomes the text "null", which no key matches, so the result is null.
        return getNameForLine(String.valueOf(key));
    }

    public static String getNameForLine(String key) {
        return linesMatcher.get(key);
    }

    /**
     * Replaces each known id with its full name and keeps unknown ids as they are. {"90", "20"}
     * gives "MAX Red Line, 20", and an empty array gives "".
     */
    public static String getNameListForLines(String[] lines) {
        StringBuilder linesSB = new StringBuilder();
        for(String line : lines) {
            if (linesSB.length() > 0) {
                linesSB.append(", ");
            }
            if (getNameForLine(line) != null) {
                line = getNameForLine(line);
            }
            linesSB.append(line);
        }
        return linesSB.toString();
    }

    /**
     * Each word found before a space keeps a trailing space. "a b c" with 2 gives "a ", then "b ",
     * so "a b ". When the spaces run out, the rest is appended with no trailing space: "a b" with
     * 3 gives "a b". With nwords 0 the result is "", and each extra space counts as an empty word.
     */
    public static String firstNWords(String s, int nwords) {
        StringBuilder finalString = new StringBuilder();
        int pos = 0;
        for (int count = 0; count < nwords; count++) {
            int space = s.indexOf(' ', pos);
            if (space == -1) {
                // no more spaces: take the rest of the string
                finalString.append(s.substring(pos));
                break;
            }
            finalString.append(s.substring(pos, space)).append(" ");
            pos = space+1;
        }
        return finalString.toString();
    }

    /**
     * Returns "PortlandBus" if the package lookup throws. Otherwise it returns versionName as
     * stored.
     */
    public static String getAppVersion(Context context) {
        String version = "PortlandBus";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            // ignore
        }
        return version;
    }
}
