/*
 * Runs the podcast list and the episode screen under Robolectric against services obtained from a
 * Host, with two 20 s episodes served by AudioServer. setUp installs a two-episode playlist as the
 * manager's current one and gives the shadow player media info for each URL. The helpers open and
 * close the screen and press views and menu items, and each one calls host.run afterwards so that
 * started intents are handled. Download tests advance the main looper's clock with pass and poll
 * the status text through awaitStatus, because the downloader works on its own thread.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The podcast list and the episode screen with the real services, on a playlist of two 20 s
 * episodes served by a local HTTP server; the second is served slowly.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The second URL lies under /slow, the path AudioServer serves slowly.
     */
    private final String[] urls = new String[2];
    private AudioServer server;
    private Host host;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Podcast32743_Episode> controller;
    private Podcast32743_Episode activity;

    @Before
    public void setUp() throws IOException {
        // Called in both setUp and tearDown, so every test starts and ends with the same cache
        // registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
        this.server = new AudioServer();
        this.host = new Host();
        this.service = this.host.service(AudioService.class);
        this.cache = this.host.service(AudioCacheService.class);

        // As Podcast32743 builds it, with the episodes of its feed.
        Playlist.Builder builder = new Playlist.Builder(this.app);
        // The id the podcast manager's screens use, so the services treat this as the podcast
        // playlist.
        builder.id = "Podcast32743/playlist_0";
        builder.category = Podcast32743.class.getName();
        Playlist playlist = builder.build();
        String base = this.server.url("");
        this.urls[0] = base + "/episode-1.mp3";
        this.urls[1] = base + "/slow/episode-2.mp3";
        for (int i = 0; i < 2; i++) {
            AudioItem item = new AudioItem(AudioItem.Type.URL, this.urls[i], "Episode " + (i + 1), "About " + (i + 1));
            item.date = "Mon, 13 Jan 2025 08:00:00 GMT";
            item.durationSeconds = 20;
            playlist.items.add(item);
            // Robolectric's shadow player needs media info for every data source it is given;
            // 20000 ms matches the 20 s durationSeconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.urls[i]), new ShadowMediaPlayer.MediaInfo(20000, 0));
        }
        Podcast32743_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Each service is destroyed before the server stops and the cache registration is reset.
        this.service.onDestroy();
        this.cache.onDestroy();
        this.host.service(FileDownloader.class).onDestroy();
        this.server.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void open(int track) {
        // TRACK_INDEX selects the playlist item the screen shows.
        Intent intent = new Intent(this.app, Podcast32743_Episode.class).putExtra("TRACK_INDEX", track);
        open(intent);
    }

    private void open(Intent intent) {
        this.controller = Robolectric.buildActivity(Podcast32743_Episode.class, intent).setup();
        this.activity = this.controller.get();
        // host.run handles the intents the screen started while it was being set up.
        this.host.run();
    }

    private void close() {
        this.controller.pause().stop().destroy();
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

    /**
     * Picks an item of the play button's long-press menu, which must offer it.
     */
    private void contextMenu(int id) {
        // The play view fills a fresh menu builder with its long-press items, as a real long press
        // would; a missing id fails with that id in the message.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.findViewById(R.id.play).createContextMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue("context menu item " + id, item != null);
        this.activity.onContextItemSelected(item);
        this.host.run();
    }

    /**
     * The download play mode, with the external storage that downloads need.
     */
    private void downloadMode() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes synchronously, so the play mode is in place before the next click.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    private void pass(int millis) {
        // idleFor advances the main looper's clock and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.run();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private String label(CacheItem.CacheState state) {
        return state.getLabel(this.app);
    }

    /**
     * Runs the host while the downloader works on its own thread, until the status reads so. The
     * clock moves on, as the downloader reports its progress at most twice a second.
     */
    private void awaitStatus(String status) throws InterruptedException {
        // At most 1000 rounds, that is 100 s of looper time and about 10 s of real sleep for the
        // download thread.
        for (int i = 0; i < 1000 && !text(R.id.status_text).startsWith(status); i++) {
            pass(100);
            Thread.sleep(10);
        }
        // The assertion message is the last status text, so a timeout shows what the screen said
        // instead.
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith(status));
    }

    @Test
    public void theListShowsTheBundledFeedAndATapOpensThatEpisode() {
        Podcast32743 list = Robolectric.buildActivity(Podcast32743.class).setup().get();
        this.host.run();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Three rows rather than the two set up: the list replaced them by expanding the bundled
        // feed.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Episode 2: Verses 28 to 54", ((TextView) rows.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        // Opened again, the list loads the playlist saved after expanding.
        Podcast32743_PlaylistManager.setCurrentPlaylist(null);
        list = Robolectric.buildActivity(Podcast32743.class).setup().get();
        this.host.run();
        assertEquals(PlaylistLoadStatus.FRESH, Podcast32743_PlaylistManager.readStatus(this.app));
        rows = (RecyclerView) list.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());

        rows.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast32743_Episode.class.getName(), opened.getComponent().getClassName());
        open(opened);
        assertEquals("Episode 2: Verses 28 to 54", text(R.id.title_text));
        // The track count starts at one, and 5:28 is the second bundled episode's 328 s, that is
        // 5*60 + 28.
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text).contains("Jan 13"));
        assertEquals("The middle verses of Surah Yasin.", text(R.id.description_text));
        assertEquals("5:28", text(R.id.time_total));
    }

    @Test
    public void streamModePlaysTheEpisodeFromItsUrl() {
        open(1);
        click(R.id.play);
        assertTrue(this.service.isPlaying());
        // In the default mode the episode plays from its URL, not from a downloaded file.
        assertTrue(this.service.isStreaming());
        assertEquals(this.urls[1], this.service.getCurrentItem().uri);
        assertEquals(label(CacheItem.CacheState.PLAYING), text(R.id.status_text));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseSeekAndRewindStoreTheProgressThatTheReopenedScreenShows() {
        open(0);
        click(R.id.play);
        // 5000 ms of looper time is 5 s of playback; dividing by 1000 compares whole seconds.
        pass(5000);
        click(R.id.pause);
        assertTrue(this.service.isPaused());
        assertEquals(5, this.cache.getProgress(this.urls[0]) / 1000);
        close();

        // With the service on the other episode, the first one's screen shows its stored progress.
        open(1);
        click(R.id.play);
        close();
        open(0);
        assertEquals("0:05", text(R.id.time_current));
        SeekBar bar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // A user seek on the shown episode, which is not the one playing, goes straight into its
        // stored progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 9000, true);
        assertEquals(9000, this.cache.getProgress(this.urls[0]));
        // goto_current_track switches the screen to the episode the service is playing.
        menu(R.id.goto_current_track);
        assertEquals("Episode 2", text(R.id.title_text));
        close();

        open(0);
        assertEquals("0:09", text(R.id.time_current));
        assertEquals(9000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getProgress());
        click(R.id.play);
        assertEquals(this.urls[0], this.service.getCurrentItem().uri);
        // Playback resumes from the stored 9 s.
        assertEquals(9, this.service.getPosition() / 1000);
        contextMenu(18);
        assertEquals(0, this.service.getPosition());
        assertEquals(0, this.cache.getProgress(this.urls[0]));
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(this.service.isStopped());
    }

    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsTheShownEpisodesProgress() throws InterruptedException {
        open(1);
        click(R.id.play);
        pass(5000);
        close();
        open(0);
        downloadMode();
        // The shown episode downloads while the service keeps playing the other one.
        assertTrue(this.cache.download(this.urls[0], false));
        awaitStatus(label(CacheItem.CacheState.DOWNLOADED));
        assertTrue(this.service.isPlaying());
        assertEquals(this.urls[1], this.service.getCurrentItem().uri);
        // Its stored progress stays under a second, so the playing episode's 5 s position was not
        // stored under it.
        assertTrue(this.cache.getProgress(this.urls[0]) < 1000);
    }

    @Test
    public void downloadModeDownloadsThenPlaysAndDeleteRemovesTheFile() throws InterruptedException {
        downloadMode();
        open(0);
        click(R.id.play);
        File file = new File(this.cache.getFilePath(this.urls[0]));
        // Playback of the downloaded file uses its path, a new data source for the shadow player,
        // so it needs media info before the download ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        awaitStatus(label(CacheItem.CacheState.DOWNLOADED));
        // The file holds the whole body AudioServer sends.
        assertEquals(AudioServer.LENGTH, file.length());
        assertTrue(this.service.isPlaying());
        assertTrue(this.service.isLocalPlayback());
        assertEquals(this.urls[0], this.service.getCurrentItem().uri);
        // The download bar is hidden once the file is complete.
        assertEquals(View.GONE, this.activity.findViewById(R.id.download_progress).getVisibility());

        contextMenu(19);
        awaitStatus(this.app.getString(R.string.status_deleted));
        assertFalse(file.exists());
        assertFalse(this.cache.isDownloaded(this.urls[0]));
    }

    @Test
    public void aCancelledDownloadSaysSo() throws InterruptedException {
        downloadMode();
        open(1);
        click(R.id.play);
        // The downloader's progress, "Downloading 2.00 kB of 20.00 kB", not the cache's state.
        awaitStatus("Downloading ");
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.download_progress).getVisibility());
        contextMenu(13);
        awaitStatus(label(CacheItem.CacheState.CANCELLED));
        assertEquals(View.GONE, this.activity.findViewById(R.id.download_progress).getVisibility());
        assertFalse(this.service.isPlaying());
    }

    @Test
    public void shareSendsTheEpisodesText() {
        open(1);
        menu(R.id.share);
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text opens with the title and short date, and ends with the episode's URL.
        assertTrue(text, text.startsWith("Listening to Episode 2 (Jan 13, 2025) "));
        assertTrue(text, text.endsWith(" " + this.urls[1]));
    }
}
