/*
 * Drives the two playlist managers as started services under Robolectric and checks the broadcasts
 * they send back. Each test registers one local receiver for a manager's action prefix. It then
 * starts intents through run, which lets the host process them and returns the replies collected
 * so far. It also inspects the manager's static current playlist and the status that readStatus
 * reports. The network test points one manager's files array at a local HTTP server so that the
 * feed fetch can succeed, fail or be cancelled.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key that the managers read, and of the STATUS extra in their replies.
     */
    private static final String EXTRA = "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.";
    /**
     * Actions and broadcasts are formed by appending "action.X" or "broadcast.X" to these
     * prefixes, as load and listen do.
     */
    private static final String AUDIO = Audio338424_PlaylistManager.getActionPrefix();
    private static final String PODCAST = Podcast32743_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> replies = new ArrayList<>();
    /**
     * Keeps only the part of the action after its last dot, so a PLAYLIST_NOT_LOADED broadcast
     * with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; a reply without a
     * status stays the bare name.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };
    /**
     * Only the network test starts a server; elsewhere this stays null, which stop checks for.
     */
    private HttpServer server;

    @After
    public void stop() {
        // Undoes the registration made by listen; a delay of 0 makes the server stop at once.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    @Test
    public void audioManagerExpandsSavesAndLoads() throws Exception {
        listen(AUDIO);
        // The manager expands the playlist that is current, so the screen's empty playlist with
        // the matching id goes in first. The service is given that same object so the replacement
        // can be seen.
        Audio338424_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio338424/playlist_0"));
        this.host.service(AudioService.class).setPlaylist(Audio338424_PlaylistManager.getCurrentPlaylist());
        // SAVE_AFTER_EXPANDING makes one EXPAND produce two replies, the expansion and then the
        // save, in that order; the save goes to a.json, the FILENAME that expand sets.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(expand(Audio338424_PlaylistManager.class, AUDIO,
                R.array.Audio338424_track_files, R.array.Audio338424_track_titles, R.array.Audio338424_track_descriptions,
                R.array.Audio338424_track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // SAVED records that the playlist came from an expansion that was then saved.
        assertEquals(PlaylistLoadStatus.SAVED, Audio338424_PlaylistManager.readStatus(this.app));
        Playlist expanded = Audio338424_PlaylistManager.getCurrentPlaylist();
        // The running service, on the playlist of the same id, takes the expanded one.
        assertSame(expanded, this.host.service(AudioService.class).getPlaylist());
        // Off the service again, which would keep its own modes in the playlists loaded below.
        this.host.service(AudioService.class).setPlaylist(null);
        // The expanded items take their titles from the titles array, in resource order.
        assertEquals(Arrays.asList(this.app.getResources().getStringArray(R.array.Audio338424_track_titles)), titles(expanded));
        // A 60 s max age is far beyond the time since the save, so the file is accepted. Its
        // description, meaning every public field plus the current index, must match the expanded
        // playlist.
        assertEquals("PLAYLIST_LOADED", run(load(Audio338424_PlaylistManager.class, AUDIO, "a.json", 60000L)));
        assertEquals(describe(expanded), describe(Audio338424_PlaylistManager.getCurrentPlaylist()));

        // Every field set is saved and read back.
        expanded.title = "Title";
        expanded.folder = "folder";
        expanded.description = "Description";
        expanded.author = "Author";
        expanded.url = "https://example.org/";
        expanded.options = "options";
        expanded.className = Audio338424.class.getName();
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle fills the order that a shuffled playlist advances by, before the playlist is
        // written out.
        expanded.shuffle();
        expanded.setCurrentIndex(2);
        expanded.playerState = AudioService.PlayerState.Paused;
        AudioItem item = expanded.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2025";
        item.date = "Mon, 06 Jan 2025 08:00:00 GMT";
        item.durationSeconds = 61;
        // SAVE writes the manager's current playlist, so the edited one is installed first.
        Audio338424_PlaylistManager.setCurrentPlaylist(expanded);
        assertEquals("PLAYLIST_SAVED", run(new Intent(AUDIO + "action.SAVE", null, this.app, Audio338424_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "a.json")));
        // With no current playlist, the comparison below can pass only if the load rebuilt
        // everything from the file.
        Audio338424_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(load(Audio338424_PlaylistManager.class, AUDIO, "a.json", 60000L)));
        // A load that reads the file leaves FRESH, where the expand-and-save earlier left SAVED.
        assertEquals(PlaylistLoadStatus.FRESH, Audio338424_PlaylistManager.readStatus(this.app));
        assertEquals(describe(expanded), describe(Audio338424_PlaylistManager.getCurrentPlaylist()));

        // Sleeping 5 ms makes the file older than the 1 ms max age of the next load, which then
        // refuses it as STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(Audio338424_PlaylistManager.class, AUDIO, "a.json", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(Audio338424_PlaylistManager.class, AUDIO, "none.json", 0L)));
        // bad.json holds a JSON object cut off after its first key, so reading it fails with
        // ERROR_LOADING, which also becomes the stored status.
        try (FileOutputStream out = this.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load(Audio338424_PlaylistManager.class, AUDIO, "bad.json", 0L)));
        assertEquals(PlaylistLoadStatus.ERROR_LOADING, Audio338424_PlaylistManager.readStatus(this.app));
    }

    @Test
    public void podcastManagerExpandsTheBundledFeedSavesAndLoads() throws Exception {
        listen(PODCAST);
        Podcast32743_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast32743/playlist_0"));
        this.host.service(AudioService.class).setPlaylist(Podcast32743_PlaylistManager.getCurrentPlaylist());
        // With no override, the bundled files array is used, and it expands into the three
        // episodes below.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(expandPodcast().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist podcast = Podcast32743_PlaylistManager.getCurrentPlaylist();
        assertSame(podcast, this.host.service(AudioService.class).getPlaylist());
        // Each line is type, URI, title, description in brackets, date and durationSeconds, as
        // episodes writes them; the last duration, 3785 s, is over an hour.
        assertEquals("URL https://podcast.example.org/episodes/episode-1.mp3 Episode 1: Verses 1 to 27 "
                + "(The opening verses of Surah Yasin.) Mon, 06 Jan 2025 08:00:00 GMT 295\n"
                + "URL https://podcast.example.org/episodes/episode-2.mp3 Episode 2: Verses 28 to 54 "
                + "(The middle verses of Surah Yasin.) Mon, 13 Jan 2025 08:00:00 GMT 328\n"
                + "URL https://podcast.example.org/episodes/episode-3.mp3 Episode 3: Verses 55 to 83 "
                + "(The closing verses of Surah Yasin.) Mon, 20 Jan 2025 08:00:00 GMT 3785\n", episodes(podcast));

        assertEquals("PLAYLIST_LOADED", run(load(Podcast32743_PlaylistManager.class, PODCAST, "p.json", 60000L)));
        assertEquals(describe(podcast), describe(Podcast32743_PlaylistManager.getCurrentPlaylist()));
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(Podcast32743_PlaylistManager.class, PODCAST, "p.json", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(Podcast32743_PlaylistManager.class, PODCAST, "none.json", 0L)));
        // The stored status follows the latest load, so it now reads NOT_FOUND.
        assertEquals(PlaylistLoadStatus.NOT_FOUND, Podcast32743_PlaylistManager.readStatus(this.app));
    }

    /**
     * The podcast's files array names a feed on the test's server: it expands into its episodes,
     * a failed fetch ends in ERROR_EXPANDING, and a CANCEL that arrives while the feed is fetched
     * in CANCELLED_EXPANDING.
     */
    @Test
    public void podcastManagerExpandsAFeedFromTheNetworkOrFailsOrIsCancelled() throws Exception {
        // One-element arrays let the anonymous classes read and change these values after
        // creation: the test switches feedPath between runs, and the handler records its flags.
        final String[] feedPath = {"/feed"};
        final String[] statusWhileFetching = {null};
        // Replaces only the track-files array, with one feed URL on the local server; every other
        // array still comes from the app's resources.
        final Podcast32743_PlaylistManager manager = new Podcast32743_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Podcast32743_track_files
                                ? new String[] {base() + feedPath[0]} : super.getStringArray(id);
                    }
                };
            }
        };
        // Created through Robolectric and registered with the host under its class, so this
        // overridden instance is the one the test works with.
        ServiceController.of(manager, null).create();
        this.host.put(Podcast32743_PlaylistManager.class, manager);
        // Port 0 lets the system choose a free port; base reads back the one it chose.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The /slow request arrives while the manager is fetching, so the three flags are
                // read mid-expansion. CANCEL is then handed straight to the same instance before
                // any response is sent.
                if ("/slow".equals(exchange.getRequestURI().getPath())) {
                    statusWhileFetching[0] = Podcast32743_PlaylistManager.isExpanding(app) + " "
                            + Podcast32743_PlaylistManager.isLoadingOrExpanding(app) + " "
                            + Podcast32743_PlaylistManager.isSavingOrExpanding(app);
                    manager.onStartCommand(new Intent(Podcast32743_PlaylistManager.ACTION_CANCEL, null, app,
                            Podcast32743_PlaylistManager.class), 0, 0);
                }
                // Three items: one with HTML in a CDATA description, a date with a numeric offset
                // and a plain seconds duration; one with no enclosure; and one with both title
                // tags and an h:mm:ss duration.
                byte[] feed = ("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                        + "<title>Net cast</title><image><title>Logo</title></image>"
                        + "<item><title>One</title><description><![CDATA[<b>First</b>]]></description>"
                        + "<pubDate>Tue, 07 Jan 2025 10:30:00 +0100</pubDate><enclosure url=\"" + base() + "/1.mp3\"/>"
                        + "<itunes:duration>42</itunes:duration></item>"
                        + "<item><title>No audio</title></item>"
                        + "<item><title>Two</title><itunes:title>Other</itunes:title><pubDate>Wed, 08 Jan 2025 10:30:00 GMT</pubDate>"
                        + "<enclosure url=\"" + base() + "/2.mp3\"/><itunes:duration>1:02:03</itunes:duration></item>"
                        + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
                boolean missing = "/missing".equals(exchange.getRequestURI().getPath());
                // A 404 with length -1 sends no body; every other path gets the feed.
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : feed.length);
                exchange.getResponseBody().write(missing ? new byte[0] : feed);
                exchange.close();
            }
        });
        this.server.start();
        listen(PODCAST);
        Podcast32743_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast32743/playlist_0"));

        assertEquals("PLAYLIST_EXPANDED", run(expandPodcast()));
        Playlist podcast = Podcast32743_PlaylistManager.getCurrentPlaylist();
        // The item without an enclosure is dropped, the plain title wins over itunes:title, the
        // missing description stays null, and 1:02:03 becomes 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals("URL " + base() + "/1.mp3 One (<b>First</b>) Tue, 07 Jan 2025 10:30:00 +0100 42\n"
                + "URL " + base() + "/2.mp3 Two (null) Wed, 08 Jan 2025 10:30:00 GMT 3723\n", episodes(podcast));
        // The expected milliseconds place the pubDate's clock time one hour earlier in UTC, so the
        // +0100 offset is applied rather than ignored.
        assertEquals(1736242200000L, DateParser.parse(podcast.getItem(0).date).getTime());

        feedPath[0] = "/missing";
        // Without the save flag, a success sends only PLAYLIST_EXPANDED. A 404 instead gives ERROR
        // with ERROR_EXPANDING and leaves the previous expansion's playlist current.
        assertEquals("ERROR ERROR_EXPANDING", run(expandPodcast()));
        assertSame(podcast, Podcast32743_PlaylistManager.getCurrentPlaylist());

        feedPath[0] = "/slow";
        assertEquals("ERROR CANCELLED_EXPANDING", run(expandPodcast()));
        // All three flags were true during the fetch, since each one covers expanding.
        assertEquals("true true true", statusWhileFetching[0]);
        assertEquals(PlaylistLoadStatus.CANCELLED_EXPANDING, Podcast32743_PlaylistManager.readStatus(this.app));
    }

    /**
     * The track list restored with its Refresh item: nothing fresh is saved, so the load falls
     * back to an expansion; Refresh expands again with the indicator on until the result arrives.
     * Each result installs the manager's playlist and hides the indicator.
     */
    @Test
    public void trackListInstallsTheManagersPlaylistAndHidesTheIndicator() {
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        ActivityController<Audio338424> controller = Robolectric.buildActivity(Audio338424.class).setup(state);
        Audio338424 activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // Started without run, since the track list is observed here rather than the replies; the
        // max age is one day.
        this.app.startService(load(Audio338424_PlaylistManager.class, AUDIO, "Audio338424_playlist.json", 86400000L));
        this.host.run();
        // SAVED rather than FRESH shows the load gave way to an expansion that was then saved.
        assertEquals(PlaylistLoadStatus.SAVED, Audio338424_PlaylistManager.readStatus(this.app));
        Playlist expanded = Audio338424_PlaylistManager.getCurrentPlaylist();
        // The adapter holds the same item object as the manager's playlist, not a copy.
        assertSame(expanded.getItem(0), ((TrackListAdapter) list.getAdapter()).getItem(0));
        // No action view on the Refresh item means the indicator is hidden.
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(refresh);
        // The indicator is set as the item's action view at once, and cleared only when host.run
        // delivers the manager's result.
        assertNotNull(refresh.getActionView());
        this.host.run();
        assertNull(refresh.getActionView());
        assertSame(Audio338424_PlaylistManager.getCurrentPlaylist().getItem(0), ((TrackListAdapter) list.getAdapter()).getItem(0));
        assertEquals(3, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }

    /**
     * Valid only once the server has been created.
     */
    private String base() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /**
     * The playlist a screen hands to its manager before EXPAND.
     */
    private Playlist screenPlaylist(String id) {
        // Only the id is set; everything else is whatever the Builder provides.
        Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.id = id;
        return builder.build();
    }

    /**
     * Records the manager's replies as "ACTION STATUS".
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent filter matches only if it lists every category the intent carries, so DEFAULT
        // is added for replies that are sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    /**
     * Starts the intent, lets the manager work, and gives its replies.
     */
    private String run(Intent intent) {
        this.app.startService(intent);
        this.host.run();
        // Replies are joined in arrival order and then cleared, so each run reports only what its
        // own intent produced.
        String result = String.join(", ", this.replies);
        this.replies.clear();
        return result;
    }

    /**
     * maxAge is the oldest, in milliseconds, that a saved file may be for the load to accept it;
     * the STALE cases use 1.
     */
    private Intent load(Class<?> manager, String prefix, String file, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, this.app, manager).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Every expansion names a.json; a later putExtra with the same key replaces it, which is how
     * expandPodcast switches to p.json.
     */
    private Intent expand(Class<?> manager, String prefix, int files, int titles, int descriptions, int types) {
        return new Intent(prefix + "action.EXPAND", null, this.app, manager).putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", "a.json");
    }

    private Intent expandPodcast() {
        return expand(Podcast32743_PlaylistManager.class, PODCAST, R.array.Podcast32743_track_files, R.array.Podcast32743_track_titles,
                R.array.Podcast32743_track_descriptions, R.array.Podcast32743_track_types).putExtra(EXTRA + "FILENAME", "p.json");
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static String episodes(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (AudioItem item : playlist.items) {
            text.append(item.type + " " + item.uri + " " + item.title + " (" + item.description + ") " + item.date + " "
                    + item.durationSeconds + "\n");
        }
        return text.toString();
    }

    /**
     * Every public field of the playlist and of its items, and the current index.
     */
    private static String describe(Playlist playlist) throws IllegalAccessException {
        // The current index follows the playlist's own fields, then each item gets its own line.
        StringBuilder text = new StringBuilder(fields(playlist)).append(playlist.getCurrentIndex());
        for (AudioItem item : playlist.items) {
            text.append('\n').append(fields(item));
        }
        return text.toString();
    }

    private static String fields(Object object) throws IllegalAccessException {
        StringBuilder text = new StringBuilder();
        for (Field field : object.getClass().getFields()) {
            // Static fields are skipped because they are not per object, and items is left out
            // because describe lists each item separately.
            if (!Modifier.isStatic(field.getModifiers()) && !"items".equals(field.getName())) {
                text.append(field.getName()).append('=').append(field.get(object)).append(' ');
            }
        }
        return text.toString();
    }
}
