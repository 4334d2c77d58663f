/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is young enough, EXPAND rebuilds the current playlist from four string-array
 * resources and may save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistLoadStatus both in a field and in private SharedPreferences, where readStatus and the
 * is... helpers read it from other components, and reports its outcome as a local broadcast. A
 * loaded or expanded playlist is held in a static field that later EXPAND and SAVE intents use.
 * CANCEL takes effect in onStartCommand on the main thread.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32743_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast below sends
     * through it, so none of them may run earlier.
     */
    private LocalBroadcastManager broadcaster;

    protected static final String ACTION_BASE = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Drops the trailing dot of ACTION_BASE to name the preferences file; putStatus and readStatus
     * must both use this name.
     */
    public static final String SHARED_PREF_BASE = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    public static final String SHARED_PREF_STATUS = "STATUS";
    public static final String EXTRA_BASE = "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_TITLES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_ID = EXTRA_BASE + "FILES_RES_ID";
    /**
     * The value is in milliseconds; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * error and NOT_LOADED broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    /**
     * Volatile so the main thread can mark the file or builder the worker is using as cancelled;
     * each field holds the most recent one created.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Set by a CANCEL intent; LOAD checks it after loading, EXPAND before expanding.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so the playlist outlives this service instance; LOAD, EXPAND and setCurrentPlaylist
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;


    public Podcast32743_PlaylistManager() {
        super("Podcast32743_PlaylistManager");
    }

    /**
     * Returns a playlist only if the read completed and the file is fresh; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or with the caller's status unchanged
     * after a cancelled or failed read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistLoadStatus errorStatus = PlaylistLoadStatus.ERROR_LOADING;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before the read so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.read(Podcast32743_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp written
                    // 3,600,000 ms before now, age is 3,600,000 and the file is FRESH; a timestamp
                    // later than now gives a negative age and counts as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(Podcast32743_PlaylistManager.this);
                        setStatus(PlaylistLoadStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                }

                return playlist;
            } catch (FileNotFoundException fnf) {
                errorStatus = PlaylistLoadStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(errorStatus);

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for text
     * that is not a constant name, so it relies on putStatus having stored status.name().
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
        PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_BASE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
            result = PlaylistLoadStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Builds a LOAD intent whose max age is 0, which turns off the freshness check, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast32743_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, (long)0);

        return result;
    }

    public static String getActionPrefix() {
        return "ae.mivotro.SurahYasinMp3.Podcast32743.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename is rejected before any file is touched; every
     * failure ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException ex = null;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before the write keeps onDestroy from marking this loader cancelled
            // mid-write.
            setStatus(PlaylistLoadStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.write(Podcast32743_PlaylistManager.this, filename);

                    setStatus(PlaylistLoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException e) {
                    ex = e;
                }
            }
        }

        // Status is set before broadcasting because broadcastError copies the current status name
        // into the intent.
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(filename, null);

        if (ex != null) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the field and the persisted copy together; commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        putStatus(SHARED_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistLoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_BASE, Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return  currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(Podcast32743_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other started or running file operation is
        // marked cancelled.
        if (status != PlaylistLoadStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread; each branch sets a starting status
        // first, so pollers see LOADING, EXPANDING or SAVING while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1000 * 3600 * 24 = 86,400,000 ms is one day, computed in long
                // because of the cast.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, (long)1000 * 3600 * 24);

                PlaylistLoadStatus result;

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, so a CANCEL that arrives mid-read yields
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    result = PlaylistLoadStatus.ERROR_LOADING;
                    setStatus(result);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);

                // Expansion starts from whatever LOAD or setCurrentPlaylist last stored; with
                // none, it fails with ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // All four resource ids are required: 0 is the default when an extra is
                    // missing and is not a valid resource id.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // The builder starts from the current playlist's id and title,
                                // copies its author, description and url, then expands the four
                                // arrays and builds a new playlist.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.url = playlist.url;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion discards the result, even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistLoadStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistLoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the loader or expander while the worker is busy; the queued CANCEL then does nothing in
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
