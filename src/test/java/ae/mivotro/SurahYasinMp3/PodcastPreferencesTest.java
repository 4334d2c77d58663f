/*
 * Checks under Robolectric that the preferences screen shows its title, that choosing a value in
 * the DEFAULT_PLAY_MODE list updates both the summary on screen and what getDefaultPlayMode reads
 * back, and that the home button closes the screen.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingDownloadModeChangesSummaryAndDefaultPlayMode() {
        // setup() runs the activity through create, start and resume, so the preference fragment
        // is attached and its preferences exist before it is looked up by its container id.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Nothing has been chosen yet in the fresh test environment, so the summary and
        // getDefaultPlayMode both show the STREAM default.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The list's stored values are the PlayerType names, so the enum's name() is the value to
        // store here.
        playMode.setValue(PlayerType.DOWNLOAD.name());

        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // A RoboMenuItem with android.R.id.home imitates a tap on the action bar's up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
