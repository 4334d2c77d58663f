/*
 * Launches the Audio338424 activity under Robolectric and checks four things: its list shows one
 * row for each entry of the track titles array, in order; the action bar title equals the activity
 * title; a row's context menu offers the five entries in order, all with item id 1; and the play
 * button is visible.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio338424StartTest {
    @Test
    public void launcherListsTheTracksAndOffersTheRowMenu() {
        // Created before the activity is built and not used afterwards.
        new Host();
        Audio338424 activity = Robolectric.buildActivity(Audio338424.class).setup().get();

        String[] titles = activity.getResources().getStringArray(R.array.Audio338424_track_titles);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are children, so this comparison holds only
        // while every title fits on the screen Robolectric lays out.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList(titles), shown);
        assertEquals(activity.getString(R.string.Audio338424_activity_title), activity.getSupportActionBar().getTitle());

        // The second row is used; TrackViewHolder passes its position, 1, on to the adapter's menu
        // listener, which fills the menu.
        View row = list.getChildAt(1);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(1, item.getItemId());
            entries.add(item.getTitle().toString());
        }
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), entries);
        assertTrue(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }
}
