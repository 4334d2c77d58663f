package ae.mivotro.SurahYasinMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary in step with its stored value while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen, requests binding if it changed and looks up the play mode entry
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a.a(d_3, this.a.c);
        PreferenceManager manager = this.a;
        boolean changed;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // This must come after the screen is assigned above, because the lookup searches that
        // screen.
        playModePreference = (ListPreference) this.a.c.c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so no change callbacks arrive while the
            // fragment is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(
                    PodcastPreferencesFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume, because changes made while paused reach no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(
                    PodcastPreferencesFragment.this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference connectionPref = a(key);

        // Only list preferences get their summary updated; other kinds keep theirs.
        if (connectionPref != null && connectionPref instanceof ListPreference) {
            CharSequence summary = ((ListPreference) connectionPref).f();
            connectionPref.a(summary);
        }
    }
}
