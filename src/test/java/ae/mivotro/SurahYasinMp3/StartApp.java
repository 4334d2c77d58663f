/*
 * Makes no assertions, so it fails only if the launch, a view lookup or a cast throws.
 */
package ae.mivotro.SurahYasinMp3;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the host, and prints what the first
 * screen shows. Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The Host is created before the activity is built, the same order TrackMenuTest's launch
        // helper asks for.
        new Host();
        Audio338424 activity = Robolectric.buildActivity(Audio338424.class).setup().get();
        System.out.println(activity.getSupportActionBar().getTitle());
        RecyclerView trackList = (RecyclerView) activity.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is cast to AudioItem to read its title, so a row of any other type would
            // throw ClassCastException.
            System.out.println("  " + ((AudioItem) adapter.getItem(i)).title);
        }
    }
}
