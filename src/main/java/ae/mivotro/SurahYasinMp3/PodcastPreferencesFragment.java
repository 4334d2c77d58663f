/*
 * Preference fragment that shows the chosen entry of each list preference as its summary,
 * refreshing the play mode summary on resume and any list summary on change while the fragment is
 * visible.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Found in onCreatePreferences; onResume relies on it being a ListPreference present in the
     * screen resource.
     */
    private ListPreference playModePreference;

    // Inflates the preference screen and looks up the play mode entry
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);

        // This must come after the screen is set above, because the lookup searches that
        // screen.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause pairs with registering in onResume, so summaries update from
        // change events only while the fragment is visible.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(
                    PodcastPreferencesFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here because changes made while paused produced no callback.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(
                    PodcastPreferencesFragment.this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key not on this screen gives null and is ignored; only list preferences take
        // their entry as summary.
        Preference connectionPref = findPreference(key);

        if (connectionPref != null && connectionPref instanceof ListPreference) {
            CharSequence summary = ((ListPreference) connectionPref).getEntry();
            connectionPref.setSummary(summary);
        }
    }
}
