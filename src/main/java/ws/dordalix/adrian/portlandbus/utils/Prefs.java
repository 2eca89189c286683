/*
 * Wraps app settings kept in Remember's static key-value store, each under a fixed key with a
 * default returned while unset. Keys starting with pref_ hold user options. The others record
 * one-time state: migration, the welcome screen, a read flag for each card, and when the
 * favourites' lines were last refreshed. Only init sets the instance field prefs, and no static
 * method here reads it.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tumblr.remember.Remember;

public class Prefs {

    private static final String MIGRATED_FROM_1 = "migrated_from_1";
    private static final String CARD = "CARD_";
    private static final String LAST_TIME_FAVS_LINES_UPDATED = "last_time_favs_lines_updated";
    private static final String HAS_SEEN_WELCOME = "has_seen_welcome";

    SharedPreferences prefs;

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isSortingByLocationEnabled() {
        return Remember.getBoolean("pref_nearby_first", true);
    }

    public static boolean isGeofencesEnabled() {
        return Remember.getBoolean("pref_geofence", true);
    }

    public static String getGeofenceAccuracy() {
        return Remember.getString("pref_geofence_accuracy", "medium");
    }

    public static boolean isFABEnabled() {
        return Remember.getBoolean("pref_fab", true);
    }

    public static String getTimeFormat() {
        return Remember.getString("pref_format", "minutes");
    }

    public static boolean isMigratedFrom1() {
        return Remember.getBoolean(MIGRATED_FROM_1, false);
    }

    public static void setMigratedFrom1(boolean migrated) {
        Remember.putBoolean(MIGRATED_FROM_1, migrated);
    }

    /**
     * Each card has its own key, CARD_ followed by the hash. Hash 42 gives "CARD_42", and a
     * negative hash keeps its minus sign.
     */
    public static boolean isCardRead(int hash) {
        return Remember.getBoolean(CARD + hash, false);
    }

    public static void setCardRead(int hash) {
        Remember.putBoolean(CARD + hash, true);
    }

    public static boolean isNearbyStopsOnHomeScreenEnabled() {
        return Remember.getBoolean("pref_nearby_stops_home", false);
    }

    public static boolean isTrimetTwitterOnHomeScreenEnabled() {
        return Remember.getBoolean("pref_trimet_twitter", false);
    }

    public static boolean hasSeenWelcome() {
        return Remember.getBoolean(HAS_SEEN_WELCOME, false);
    }

    public static void seenWelcome() {
        Remember.putBoolean(HAS_SEEN_WELCOME, true);
    }

    /**
     * Returns 0 until setLastTimeFavsLinesUpdated is first called, which reads as "never updated".
     */
    public static long getLastTimeFavsLinesUpdated() {
        return Remember.getLong(LAST_TIME_FAVS_LINES_UPDATED, 0L);
    }

    /**
     * Stores wall-clock milliseconds, so subtracting this from System.currentTimeMillis gives the
     * age of the last refresh.
     */
    public static void setLastTimeFavsLinesUpdated() {
        Remember.putLong(LAST_TIME_FAVS_LINES_UPDATED, System.currentTimeMillis());
    }

}
