/*
 * Builds the settings screen from the settings XML resource and copies each change into the
 * Remember key-value store, under the same key string the preference uses. The geofence toggle and
 * the geofence accuracy choice also post a GeofenceSettingChangeEvent after storing their value.
 * The key constants are public, so the same names can be used outside this class to read the
 * stored values.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.tumblr.remember.Remember;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.GeofenceSettingChangeEvent;
import ws.dordalix.adrian.portlandbus.utils.Strings;

public class SettingsFragment extends PreferenceFragment {
  /**
   * Each key must match a preference key in the settings XML, because findPreference looks
   * preferences up by it; a missing key returns null and onCreate fails when it sets that
   * listener.
   */
  public static final String PREF_FAB = "pref_fab";
  public static final String PREF_GEOFENCES = "pref_geofence";
  public static final String PREF_GEOFENCES_ACCURACY = "pref_geofence_accuracy";
  public static final String PREF_NEARBYSTOPS_HOME = "pref_nearby_stops_home";
  private static final String PREF_PORTLANDBUS = "pref_portlandbus";
  public static final String PREF_SORT_BY_NEARBY = "pref_nearby_first";
  public static final String PREF_TIME_FORMAT = "pref_format";
  public static final String PREF_TRIMET_TWITTER = "pref_trimet_twitter";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The preferences must be inflated before any findPreference call below, or every lookup
    // returns null.
    addPreferencesFromResource(R.xml.settings);

    PreferenceScreen portlandBusPref = (PreferenceScreen) findPreference(PREF_PORTLANDBUS);
    // The root screen's summary shows the app version string, so the cast assumes this key is a
    // PreferenceScreen in the XML.
    portlandBusPref.setSummary(Strings.getAppVersion(portlandBusPref.getContext()));

    findPreference(PREF_SORT_BY_NEARBY).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes a two-state preference whose new value is a Boolean; returning true
        // also lets the preference save the value itself.
        Remember.putBoolean(PREF_SORT_BY_NEARBY, (Boolean) newValue);
        return true;
      }
    });
    findPreference(PREF_GEOFENCES).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        Remember.putBoolean(PREF_GEOFENCES, (Boolean) newValue);
        // Posted only after the new value is stored, so a handler that reads Remember sees the
        // updated setting.
        GeofenceSettingChangeEvent.changed().post();
        return true;
      }
    });
    findPreference(PREF_FAB).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        Remember.putBoolean(PREF_FAB, (Boolean) newValue);
        return true;
      }
    });
    findPreference(PREF_TIME_FORMAT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A list-style preference, so its new value arrives as a String.
        Remember.putString(PREF_TIME_FORMAT, (String) newValue);
        return true;
      }
    });
    findPreference(PREF_GEOFENCES_ACCURACY).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        Remember.putString(PREF_GEOFENCES_ACCURACY, (String) newValue);
        GeofenceSettingChangeEvent.changed().post();
        return true;
      }
    });
    findPreference(PREF_NEARBYSTOPS_HOME).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        Remember.putBoolean(PREF_NEARBYSTOPS_HOME, (Boolean) newValue);
        return true;
      }
    });
    findPreference(PREF_TRIMET_TWITTER).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        Remember.putBoolean(PREF_TRIMET_TWITTER, (Boolean) newValue);
        return true;
      }
    });
  }

  @Override public void onStart() {
    super.onStart();
    // Logged on every start, so coming back to the screen counts as another view.
    Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Settings"));
  }
}
