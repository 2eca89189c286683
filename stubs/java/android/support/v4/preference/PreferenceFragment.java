// Stand-in for android.support.v4.preference.PreferenceFragment (a PreferenceFragment for the
// support library's Fragment, not served under that name): hands on to the served
// com.github.machinarius.preferencefragment.PreferenceFragment, which gives addPreferencesFromResource
// and findPreference in a support Fragment.
package android.support.v4.preference;

public abstract class PreferenceFragment
        extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
