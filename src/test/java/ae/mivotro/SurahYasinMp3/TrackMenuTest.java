/*
 * Drives the track list's row context menu under Robolectric, choosing items by group id (6 for
 * track info, 1 for ringtone) and checking what each leads to. These are the info dialog's title
 * and SHOUTcast texts, the ringtone copy written through the content resolver and made the
 * default, and the refusal or error given for a live stream or a missing asset. A local HttpServer
 * serves a body read from a shared field, so one server can answer with success, failure and a
 * malformed line in turn. The static current playlist is cleared after each test.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track list's row context menu: "Track info" and "Ringtone".
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * The expected dialog texts are joined with the platform line separator, so the comparisons
     * use it too.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Prefix of the broadcast actions the test listens for; RINGTONE_SET or ERROR is added to it.
     */
    private static final String P = "ae.mivotro.SurahYasinMp3.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; null
     * makes the handler answer 500.
     */
    private volatile String statusLine;

    @After
    public void tearDown() {
        // Keeps a playlist installed by launch from carrying into the next test.
        Audio338424_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void assetTrackInfoShowsTheTitleOfItsMetadata() throws Exception {
        // Every file descriptor is turned into the key "asset-fd", so the title added below is
        // found whichever descriptor the activity opens for the bundled track.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset-fd";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset-fd", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ya Sin");
        new Host();
        Audio338424 activity = Robolectric.buildActivity(Audio338424.class).setup().get();

        // Row 0 of the default playlist is expected to show the track's own title, a blank line,
        // then the metadata title.
        assertEquals("Surah Yasin, part 1" + NL + NL + "Ya Sin", trackInfo(activity, 0)[0]);
    }

    @Test
    public void streamInfoShowsItsServerStatusAndUrlInfoItsMetadata() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = statusLine == null ? new byte[0] : statusLine.getBytes("UTF-8");
                // A response length of -1 tells the server there is no body. A null status line
                // gives 500 with no body; otherwise the answer is 200 with the body's byte length.
                exchange.sendResponseHeaders(statusLine == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Metadata is keyed by the exact URL, so only the second track, a.ogg, has a title.
            ShadowMediaMetadataRetriever.addMetadata(base + "/a.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote song");
            new Host();
            // The types pair with the URIs by index: the first is a stream and the second a plain
            // URL.
            Audio338424 activity = launch(new String[]{base + "/live", base + "/a.ogg"}, "stream", "url");

            // The body is set before each trackInfo call because the lookup runs inside that call.
            // The expected texts take 12 and 9 as current listeners, 25 as peak, 100 as maximum
            // and 128 as bitrate, and everything after the sixth comma, including its own comma,
            // as the title "Artist, Song".
            this.statusLine = "<html><body>12,1,25,100,9,128,Artist, Song</body></html>";
            String[] info = trackInfo(activity, 0);
            assertEquals("Radio" + NL + NL + "Artist, Song", info[0]);
            assertEquals(activity.getString(R.string.metadata_status_online) + NL
                    + activity.getString(R.string.metadata_current_listeners, 12, 9) + NL
                    + activity.getString(R.string.metadata_peak_listeners, 25) + NL
                    + activity.getString(R.string.metadata_max_listeners, 100) + NL
                    + activity.getString(R.string.metadata_bitrate, 128), info[1]);
            // A server error and a malformed line both leave the track's own title.
            this.statusLine = null;
            assertEquals("Radio", trackInfo(activity, 0)[0]);
            this.statusLine = "<html><body>busy</body></html>";
            assertEquals("Radio", trackInfo(activity, 0)[0]);

            // The plain URL row shows the retriever's metadata title, not a server status.
            assertEquals("Other" + NL + NL + "Remote song", trackInfo(activity, 1)[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneBecomesTheDefaultSound() throws Exception {
        // Expected to be the URI the shadow resolver returns for the first insert; registering a
        // stream on it captures the bytes written there.
        Uri copy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(this.app.getContentResolver()).registerOutputStream(copy, bytes);
        Host host = new Host();
        // Permission, mounted storage and the receiver are all in place before anything is
        // selected, so the service's broadcast is captured.
        List<String> broadcasts = grantAndListen();
        Audio338424 activity = Robolectric.buildActivity(Audio338424.class).setup().get();

        select(activity, 0, 1);
        // The default ringtone, the copied bytes and the broadcast are checked only after
        // host.run().
        host.run();

        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
        // The whole bundled asset is read and compared byte for byte with what was written to the
        // captured stream.
        InputStream in = this.app.getAssets().open("yasin_part_1.ogg");
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            track.write(buffer, 0, n);
        }
        assertArrayEquals(track.toByteArray(), bytes.toByteArray());
        // The first recorded insert describes the new media row: its relative path is the
        // ringtones directory and it is flagged as a ringtone.
        ContentValues values = shadowOf(this.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
    }

    @Test
    public void liveStreamIsRefusedAndAMissingTrackGivesError() {
        Host host = new Host();
        List<String> broadcasts = grantAndListen();
        // Row 0 is a live stream and row 1 is an asset name that is not among the assets.
        Audio338424 activity = launch(new String[]{"http://example.invalid/live", "missing.ogg"}, "stream", "asset");
        host.run();

        select(activity, 0, 1);
        // A live stream is refused in the activity with a toast, and no service is started.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).peekNextStartedService());

        // The missing asset does get as far as the service, which reports ERROR and leaves no
        // default ringtone set.
        select(activity, 1, 1);
        host.run();
        assertEquals(P + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Launches the track list (make the Host first) and installs a playlist of "Radio" and "Other" of these types the
     * way the playlist manager does, through its PLAYLIST_EXPANDED broadcast.
     */
    private Audio338424 launch(String[] uris, String... types) {
        Audio338424 activity = Robolectric.buildActivity(Audio338424.class).setup().get();
        // The titles Radio and Other pair by index with the URIs and the types.
        Audio338424_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio338424/playlist_0", null)
                .expand(uris, new String[]{"Radio", "Other"}, null, types).build());
        // The action and the default category match the playlist manager's PLAYLIST_EXPANDED
        // broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        // Idling the main looper delivers the broadcast and runs the activity's response before
        // the activity is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private List<String> grantAndListen() {
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        return broadcasts;
    }

    private static void select(Audio338424 activity, int position, int group) {
        // A real menu that onCreateTrackContextMenu fills. Every item whose group id matches is
        // then fired, in menu order.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /**
     * Picks "Track info", waits for the lookup and gives the info dialog's title and SHOUTcast
     * texts.
     */
    private static String[] trackInfo(Audio338424 activity, int position) throws Exception {
        select(activity, position, 6);
        // Waits for the activity's lookup; past 10 seconds, get throws TimeoutException and the
        // test fails. Idling afterwards runs the main-thread step that shows the dialog.
        activity.infoTask.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Takes the dialog shown most recently, which is the info dialog just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] texts = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()};
        // Robolectric's showDialog prepares only a new dialog, so the info dialog (id 2) is dropped.
        activity.removeDialog(2);
        return texts;
    }
}
