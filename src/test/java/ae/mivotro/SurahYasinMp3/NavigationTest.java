/*
 * Checks the navigation drawer shared by the app's three screens and the Up action of a podcast
 * episode. For each screen the test opens the drawer from the home button and checks each row's
 * label against the string resource named after that screen class. It then taps every row, expects
 * that screen to be started, and expects the drawer closed afterwards. The episode test hands a
 * one-track podcast playlist to the manager and expects Up to start the podcast list.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void homeOpensThePanelWhoseRowsStartEachScreen() {
        new Host();
        // This order is the drawer's row order; row i is compared with screens.get(i).
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio338424.class, Podcast32743.class, Html95977.class);
        for (Class<? extends AndromoActivity> type : screens) {
            // Each screen is built fresh, while the one Host made above serves the binds of all of
            // them.
            AndromoActivity activity = Robolectric.buildActivity(type).setup().get();
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));

            ListView list = (ListView) activity.findViewById(R.id.navigation_list);
            assertEquals(screens.size(), list.getCount());
            for (int i = 0; i < screens.size(); i++) {
                String name = screens.get(i).getSimpleName();
                // The label is looked up by name, for example Html95977 gives
                // Html95977_activity_title, so renaming a screen class needs the string renamed
                // too.
                int title = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
                assertEquals(activity.getString(title), ((TextView) list.getChildAt(i)).getText().toString());
                list.performItemClick(list.getChildAt(i), i, i);
                // Each tap must start exactly one activity, since only the next started one is
                // read.
                assertEquals(screens.get(i).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            // Row taps leave the drawer closing; settle finishes that slide before the check.
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
    }

    /**
     * Ends the panel's slide: Robolectric draws no frames, so the drawer's scroll step is run once
     * the slide's time has passed.
     */
    private static void settle(DrawerLayout drawer) {
        // One second covers the slide; computeScroll then applies the scroller's final position
        // and the second idle runs what that posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void upFromTheEpisodeReturnsToThePodcastList() {
        new Host();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast32743/playlist_0", "Podcast");
        builder.expand(new String[] {"http://127.0.0.1/e.mp3"}, new String[] {"Episode"}, null, new String[] {"url"});
        // The playlist goes to the manager's static setter before the activity is built, and
        // TRACK_INDEX 0 picks its only track.
        Podcast32743_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast32743_Episode.class).putExtra("TRACK_INDEX", 0);
        Activity activity = Robolectric.buildActivity(Podcast32743_Episode.class, intent).setup().get();

        // android.R.id.home is the Up button; the episode screen handles it by starting the
        // podcast list.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Podcast32743.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
