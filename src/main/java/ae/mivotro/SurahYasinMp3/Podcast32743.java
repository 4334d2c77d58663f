/*
 * Shows the podcast's episodes from the playlist held by Podcast32743_PlaylistManager. onCreate
 * registers a local receiver and asks the manager to load the saved file unless a load or
 * expansion is already running; a NOT_LOADED reply makes expandPlaylist rebuild the list from the
 * feed, and LOADED or EXPANDED refresh the adapter. createAutoplayIntent builds the PLAY token
 * used after a download, and a tap opens Podcast32743_Episode with the track's position.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;

/**
 * The podcast's episode list. It loads the podcast playlist through Podcast32743_PlaylistManager,
 * expanding the feed when no fresh copy is saved, and opens Podcast32743_Episode on a tap.
 */
public class Podcast32743 extends AndromoActivity implements TrackListAdapter.TrackClickListener {
    /**
     * The private file name used for the load, the expansion save and the autoplay load intent
     * alike.
     */
    private static final String PLAYLIST_FILE = "Podcast32743_playlist.json";
    /**
     * Static, so one lookup is shared by every instance of this screen.
     */
    private static AndromoActivity.ThemeLookup parentLookup = new AndromoActivity.ThemeLookup();

    private LocalBroadcastManager broadcastManager;
    private TrackListAdapter trackListAdapter;

    /**
     * LOADED and EXPANDED show the manager's playlist; NOT_LOADED expands the feed instead.
     */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        // Registered in onCreate and removed in onDestroy, so replies are handled while this
        // screen exists, even in the background.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast32743_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // LOADED and EXPANDED both read the manager's current playlist rather than any
                // data in the intent.
                trackListAdapter.setPlaylist(Podcast32743_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * The PLAY intent that AudioService gets once the episode's download ends. Like the track
     * list's own, it names the playlist and carries the intent that loads it, so the service can
     * play the episode even when it holds another playlist then. Both are immutable, as Android 12
     * requires of an app that targets it.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The player type 2 and the playlist id and manager prefix let the service find or reload
        // the right playlist.
        Intent playIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 2);
        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYLIST_ID", playlist.id);
        // Identifies which playlist manager's broadcasts and intents the service should use.
        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32743_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TITLE", title);
        }
        // A load of the same saved file, run by the service if it needs the playlist.
        Intent loadIntent = Podcast32743_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // PendingIntents whose intents are equal apart from extras and share a request code are
        // one token that keeps its first extras, since no update flag is passed, so the nested
        // load gets its own code from IdGenerator.next.
        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // For the same reason, callers need distinct request codes for distinct episodes, or an
        // earlier token with its old extras is returned.
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast32743_activity_title);

        RecyclerView trackList = findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // Shows whatever playlist the manager holds now, until a broadcast brings the loaded or
        // expanded one.
        this.trackListAdapter = new TrackListAdapter(this, this, null, Podcast32743_PlaylistManager.getCurrentPlaylist());
        trackList.setAdapter(this.trackListAdapter);

        IntentFilter filter = new IntentFilter(Podcast32743_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast32743_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast32743_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load starts, so a quick reply is not missed.
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);

        // A load or expansion already running reports through the receiver.
        if (!Podcast32743_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = new Intent(Podcast32743_PlaylistManager.ACTION_LOAD, null, this, Podcast32743_PlaylistManager.class);
            intent.putExtra(Podcast32743_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            // A saved copy up to one day old is asked for; the manager decides what counts as
            // fresh.
            intent.putExtra(Podcast32743_PlaylistManager.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would hold onto this
        // destroyed screen.
        this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the playlist from the feed named by the resource arrays and saves it.
     */
    private void expandPlaylist() {
        // No tracks are set, so the playlist made here has the id and screen class but is empty
        // until the manager's expansion fills it.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // Its prefix "Podcast32743" becomes classNameFragment through idPrefix.
        playlistBuilder.id = "Podcast32743/playlist_0";
        playlistBuilder.category = getClass().getName();
        // Made current before the expansion starts, so the screen and service see the new id at
        // once.
        Podcast32743_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager gets the resource ids rather than the arrays and expands them in its own
        // service.
        Intent intent = new Intent(Podcast32743_PlaylistManager.ACTION_EXPAND, null, this, Podcast32743_PlaylistManager.class);
        intent.putExtra(Podcast32743_PlaylistManager.EXTRA_FILES_ID, R.array.Podcast32743_track_files);
        intent.putExtra(Podcast32743_PlaylistManager.EXTRA_TITLES_ID, R.array.Podcast32743_track_titles);
        intent.putExtra(Podcast32743_PlaylistManager.EXTRA_DESCRIPTIONS_ID, R.array.Podcast32743_track_descriptions);
        intent.putExtra(Podcast32743_PlaylistManager.EXTRA_TRACK_TYPES_ID, R.array.Podcast32743_track_types);
        intent.putExtra(Podcast32743_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The expanded playlist is saved to PLAYLIST_FILE, which the next onCreate load finds.
        intent.putExtra(Podcast32743_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            // The adapter position is passed as the track index, so list rows must stay in
            // playlist order.
            Intent intent = new Intent(this, Podcast32743_Episode.class);
            intent.putExtra("TRACK_INDEX", position);
            startActivity(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the lookup finds the "material" theme.
        return parentLookup.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32743_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
