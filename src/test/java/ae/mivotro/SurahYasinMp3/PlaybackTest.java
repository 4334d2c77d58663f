/*
 * Plays the bundled tracks through the Audio338424 screen and the AudioService the Host holds,
 * with ShadowMediaPlayer faking playback on the main looper's clock. Every step that can start a
 * service, whether a tap, click, menu item or passing time, is followed by host.run so that queued
 * starts and their posted work finish before any assertion. setUp gives ShadowMediaPlayer each
 * asset's length under a data source keyed by that asset's offset. The tests then read the
 * service, the screen's texts, row states, the foreground notification and the preferences holding
 * the repeat and shuffle modes.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Playback from the track list: the screen and AudioService as the app joins them, with a
 * MediaInfo per asset track (11, 12 and 13 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the app's action, extra and preference names.
     */
    private static final String P = "ae.mivotro.SurahYasinMp3.";
    /**
     * In track order: row i, playlist index i and yasin_part_(i+1).ogg all carry TITLES[i].
     */
    private static final String[] TITLES = {"Surah Yasin, part 1", "Surah Yasin, part 2", "Surah Yasin, part 3"};
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio338424 activity;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The assets share the resource package's descriptor, so each is told by its offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The offset alone becomes the key; asset builds the same string, so its data
                // sources match the media players' sources.
                return "asset@" + offset;
            }
        });
        for (int i = 0; i < 3; i++) {
            // Track i lasts 11000 + 1000 × i ms, that is 11, 12 and 13 s; the second argument is a
            // preparation delay of 0, so preparing ends at once.
            ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(11000 + 1000 * i, 0));
        }
        this.host = new Host();
        // The test reads playback state straight from the instance that the screen binds to and
        // that started intents reach.
        this.service = this.host.service(AudioService.class);
    }

    private DataSource asset(int track) throws IOException {
        // The descriptor is closed right away; only its start offset is kept for the key.
        try (AssetFileDescriptor fd = this.app.getAssets().openFd("yasin_part_" + (track + 1) + ".ogg")) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private void launch() {
        this.activity = Robolectric.buildActivity(Audio338424.class).setup().get();
        // run delivers whatever the screen started or posted while being created, before any test
        // taps.
        this.host.run();
    }

    private RecyclerView list() {
        return (RecyclerView) this.activity.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        // Rows are found by child index, which equals the track index while all three rows are
        // laid out.
        list().getChildAt(row).performClick();
        this.host.run();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.host.run();
    }

    private void menu(int id) {
        this.activity.onOptionsItemSelected(new RoboMenuItem(id));
        this.host.run();
    }

    private void pass(int millis) {
        // Moving the main looper's clock moves the fake player's position and fires completion
        // when a track's length is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.run();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private String rowState(int row) {
        return ((TextView) list().getChildAt(row).findViewById(android.R.id.text2)).getText().toString();
    }

    private String pref(String key) {
        // The screen's repeat and shuffle modes are kept in this preferences file; mode 0 is
        // MODE_PRIVATE.
        return this.app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    private String sharedText() {
        // Only the next started activity is read, so each share is checked before anything else
        // starts one.
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsDriveIt() {
        launch();
        tap(1);
        assertTrue(this.service.isPlaying());
        assertEquals(TITLES[1], text(R.id.track_title));
        // Track 1 lasts 12000 ms, shown as 0:12.
        assertEquals("0:12", text(R.id.time_total));
        assertEquals(this.activity.getString(R.string.cache_state_playing), rowState(1));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        // The notification's content intent is unwrapped to check that it reopens this screen,
        // marked as coming from the notification.
        Intent screen = shadowOf(shadowOf(this.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio338424.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        pass(5000);
        click(R.id.pause);
        assertTrue(this.service.isPaused());
        // Five seconds passed before the pause, so the clock reads 0:05.
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(this.activity.getString(R.string.cache_state_paused), rowState(1));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(this.service.isPlaying());
        // Dividing by 1000 keeps only whole seconds of the position.
        assertEquals(5, this.service.getPosition() / 1000);
        SeekBar bar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag of the bar to 9000 ms, which
        // becomes 0:09.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 9000, true);
        this.host.run();
        assertEquals(9, this.service.getPosition() / 1000);
        assertEquals("0:09", text(R.id.time_current));

        click(R.id.next);
        assertEquals(TITLES[2], text(R.id.track_title));
        assertEquals("0:13", text(R.id.time_total));
        // From track 2, two presses step back 2 → 1 → 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(TITLES[0], text(R.id.track_title));
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());

        pass(3000);
        menu(R.id.stop);
        assertTrue(this.service.isStopped());
        // A stopped service reports -1; the clock and the bar both go back to zero.
        assertEquals(-1, this.service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatAndShuffleModes() {
        launch();
        Playlist playlist = this.service.getPlaylist();
        tap(2);
        // 13000 ms is the last track's full length; with repeat off playback stops there and the
        // track stays current.
        pass(13000);
        assertTrue(this.service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // The first click moves repeat from off to ONE_TRACK and the second to ALL_TRACKS, as the
        // preference shows each time.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tap(2);
        pass(13000);
        assertTrue(this.service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        // Under ONE_TRACK the ended track starts again from 0.
        assertEquals(0, this.service.getPosition() / 1000);

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // Under ALL_TRACKS the end of the last track wraps around to the first.
        pass(13000);
        assertTrue(this.service.isPlaying());
        assertEquals(TITLES[0], text(R.id.track_title));

        menu(R.id.repeat_mode_off);
        // Here the playlist's field is checked rather than the preference.
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // A sorted copy shows the shuffle is an order of 0, 1 and 2 without depending on which
        // random order came out.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // A known order that differs from the list's: 0, 2, 1, then around again.
        playlist.shuffleOrder = Arrays.asList(0, 2, 1);
        // Each wait is the current track's length, 11000 + 1000 × index: from 0 after 11 s to 2,
        // from 2 after 13 s to 1, from 1 after 12 s around to 0.
        for (int next : new int[] {2, 1, 0}) {
            pass(11000 + 1000 * playlist.getCurrentIndex());
            assertEquals(next, playlist.getCurrentIndex());
            assertTrue(this.service.isPlaying());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInAnErrorShownAsTheTitle() throws IOException {
        // addException makes setting track 0 as the data source throw, so that track can never
        // start.
        ShadowMediaPlayer.addException(asset(0), new IOException("unreadable"));
        launch();
        tap(0);
        assertTrue(this.service.isStopped());
        assertEquals(this.activity.getString(R.string.error_message, TITLES[0]), text(R.id.track_title));
    }

    @Test
    public void theRowAndTheOptionsMenuShareTheTrack() {
        launch();
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(this.activity);
        list().getChildAt(0).createContextMenu(rowMenu);
        MenuItem share = null;
        for (int i = 0; i < rowMenu.size(); i++) {
            // The share item is found by its group id; if several matched, the loop would keep the
            // last.
            if (rowMenu.getItem(i).getGroupId() == 4) {
                share = rowMenu.getItem(i);
            }
        }
        this.activity.onContextItemSelected(share);
        // The row's share names that row's track; the options-menu share below names the track
        // that is playing.
        assertEquals(this.activity.getString(R.string.listening_to, TITLES[0]), sharedText());

        tap(1);
        menu(R.id.share);
        assertEquals(this.activity.getString(R.string.listening_to, TITLES[1]), sharedText());
    }

    /**
     * A PLAY naming a playlist the service does not hold loads it through its manager and plays;
     * a later load of the same playlist is handed over with the playing track kept current.
     */
    @Test
    public void aPlayForAnotherPlaylistLoadsItAndAFreshLoadIsHandedOver() throws IOException {
        // The same tracks the screen shows, saved under the id that the PLAY intent names.
        Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.id = "Audio338424/playlist_0";
        Playlist saved = builder.setTracks(this.app, R.array.Audio338424_track_files, R.array.Audio338424_track_titles,
                R.array.Audio338424_track_descriptions, R.array.Audio338424_track_types).build();
        // Both the PendingIntent's load and the later direct load read this one file.
        new Playlist.PlaylistFile(saved).write(this.app, "Audio338424_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, this.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        // FLAG_IMMUTABLE because the service only sends the load intent and never fills it in.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 0,
                Audio338424_PlaylistManager.createLoadIntent(this.app, "Audio338424_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        this.app.startService(play);
        // run keeps draining, so the load the service triggers and the play after it complete
        // before the checks.
        this.host.run();
        assertTrue(this.service.isPlaying());
        assertEquals(TITLES[1], this.service.getNowPlayingText());

        Playlist held = this.service.getPlaylist();
        this.app.startService(Audio338424_PlaylistManager.createLoadIntent(this.app, "Audio338424_playlist.json"));
        this.host.run();
        // The second load puts a new playlist object in place while keeping index 1 current and
        // the state Playing.
        assertNotSame(held, this.service.getPlaylist());
        assertEquals(1, this.service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, this.service.getPlaylist().playerState);
    }
}
