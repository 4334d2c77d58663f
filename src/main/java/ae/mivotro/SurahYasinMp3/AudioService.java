/*
 * Keeps one MediaPlayer at a time, for the track at the playlist's current index. prepare()
 * releases the old player, sets the index, trackIndex and currentItem, broadcasts the change and
 * loads the data source asynchronously; preparedListener then starts playback. Started intents
 * drive play, pause, stop and skipping, completion asks the playlist for the next index, and
 * errors end in fail(). Playlists loaded on other threads reach the service through the static
 * instance and are adopted on the main thread, where all player state is touched.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the one Playlist the screens share with it, through a MediaPlayer. The
 * screens bind it to read its state and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it
 * advances the playlist's current index and playerState, moves on by the playlist's shuffle and
 * repeat modes when a track ends, and tells the screens of every change through local
 * broadcasts. While a track plays it is in the foreground with a notification that opens the
 * playlist's screen.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepare() until onPrepared. Stopped is the starting state and the one
     * after stop() or a failure.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "ae.mivotro.SurahYasinMp3.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track started by PLAY begins, in ms, when the intent gives no SEEK_TO.
     */
    public int startPosition;
    /**
     * Tags the screen that started playback: 0 the track list, 2 the podcast episode.
     */
    public int playerType;
    /**
     * The playlist index of the track loaded into the player, -1 before the first.
     */
    public int trackIndex = -1;
    /**
     * The very object the screens hold; the service writes its current index and playerState into
     * it.
     */
    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. getPosition, getDuration and seekTo
     * check it, because MediaPlayer must not be queried or seeked before it is prepared.
     */
    private boolean prepared;
    /**
     * Set by prepare for the chosen data source: false for an asset or a cached file, true for a
     * URL.
     */
    private boolean streaming;
    /**
     * Position in ms applied in onPrepared; 0 or less starts at the beginning.
     */
    private int pendingSeek;
    /**
     * Where the current item was when it was stopped, for continuePlayback.
     */
    private int stopPosition;
    /**
     * Read only by play(), to choose stopPosition over startPosition for the track that was
     * stopped.
     */
    private boolean continuePlayback;
    private boolean autoPlay = true;
    /**
     * A PLAY that waits for the playlist it names to be loaded.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so handed-over playlists and the position ticker run on the same
     * thread as the intents and as the players created there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position every second while a track plays.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state is no longer Playing; releasePlayer also
            // removes it.
            if (isPlaying()) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            // The seek comes before start, so playback begins at the saved position.
            if (pendingSeek > 0) {
                mediaPlayer.seekTo(pendingSeek);
            }
            mediaPlayer.start();
            setPlayerState(PlayerState.Playing);
            // Removing first keeps a single ticker chain even when one is already queued.
            handler.removeCallbacks(positionTicker);
            handler.postDelayed(positionTicker, 1000L);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // With autoPlay off or no playlist, next is -1 and the end of the track stops the
            // service.
            int next = autoPlay && playlist != null ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
            if (next != -1) {
                prepare(next, 0);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail();
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    /**
     * Hands a freshly loaded playlist to the running service (called on the manager's thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist fresh) {
        // instance is read once into a local. Nothing happens when no service is running or the
        // playlist is null; posting moves adopt onto the main thread.
        final AudioService service = instance;
        if (service != null && fresh != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(fresh);
                }
            });
        }
    }

    /**
     * A PLAY waiting for this playlist plays now. Otherwise the playlist replaces the service's
     * when both have the same id, keeping the loaded track current and the modes set meanwhile.
     */
    private void adopt(Playlist fresh) {
        // A match needs a non-null id equal to the waiting PLAY's PLAYLIST_ID. The waiting intent
        // is cleared first so no later handover replays it. After setPlaylist the ids match, so
        // play goes on to start a track.
        if (this.pendingPlay != null && fresh.id != null && fresh.id.equals(this.pendingPlay.getStringExtra(PREFIX + "extra.PLAYLIST_ID"))) {
            Intent intent = this.pendingPlay;
            this.pendingPlay = null;
            setPlaylist(fresh);
            play(intent);
        } else if (fresh.matches(this.playlist)) {
            // Example: if the loaded track's uri is at index 3 of the fresh list, the current
            // index and trackIndex become 3, wherever it stood before.
            int index = fresh.indexOfUri(this.currentItem.uri);
            // One without the loaded track waits for the screen's own handover.
            if (this.player != null && !fresh.isValidIndex(index)) {
                return;
            }
            if (fresh.isValidIndex(index)) {
                fresh.setCurrentIndex(index);
                this.trackIndex = index;
            }
            // shuffleOrder moves along with shuffleMode, so next and previous keep the order they
            // had.
            fresh.shuffleMode = this.playlist.shuffleMode;
            fresh.shuffleOrder = this.playlist.shuffleOrder;
            fresh.repeatMode = this.playlist.repeatMode;
            setPlaylist(fresh);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for handOver, and cleared again in onDestroy.
        instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8 on. startForeground in setPlayerState posts
        // to this channel, so the channel must exist before the first track plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Also removes the position ticker from the handler, so nothing touches the player after
        // the service is gone.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system does
        // not restart the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // -1 from the playlist means there is no track to go to, and the current one carries
            // on.
            int previous = this.playlist != null ? this.playlist.previous() : -1;
            if (previous != -1) {
                prepare(previous, 0);
            }
        } else if (getNextAction().equals(action)) {
            int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.MANUAL) : -1;
            if (next != -1) {
                prepare(next, 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX -1 (or none valid) plays the playlist's current track, else the first. The
     * paused track resumes; another starts at SEEK_TO, else at startPosition, or where it was
     * stopped when continuePlayback is set. A PLAYLIST_ID the service does not hold first loads
     * that playlist through PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A PLAY for another playlist is parked in pendingPlay, and adopt carries it out when that
        // playlist is handed over. Without a load intent it just waits, and a cancelled load
        // intent drops it.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlay = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    this.pendingPlay = null;
                }
            }
            return;
        }
        // PLAYER_TYPE is taken only when the playlist matches; an absent extra keeps the last
        // value.
        this.playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        // With no playlist and no PLAYLIST_ID there is nothing to play.
        if (this.playlist == null) {
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        // Example: TRACK_INDEX 7 on a five-track list falls back to the current index if that is
        // valid, else to 0.
        if (!this.playlist.isValidIndex(index)) {
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // The same index and uri, with a player that is Paused or Playing, resumes or seeks in
        // place instead of reloading. While Preparing, a repeated PLAY reloads the track.
        if (this.player != null && index == this.trackIndex && item.isSameItem(this.currentItem)
                && (this.playerState == PlayerState.Paused || this.playerState == PlayerState.Playing)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (this.playerState == PlayerState.Paused) {
                this.player.start();
                setPlayerState(PlayerState.Playing);
                this.handler.removeCallbacks(this.positionTicker);
                this.handler.postDelayed(this.positionTicker, 1000L);
            }
            return;
        }
        // Example: with continuePlayback on, a track stopped at 42000 ms restarts at 42000 ms,
        // since stop leaves currentItem set. Any other track starts at startPosition.
        if (seekTo < 0) {
            seekTo = this.continuePlayback && item.isSameItem(this.currentItem) ? this.stopPosition : this.startPosition;
        }
        prepare(index, seekTo);
    }

    /**
     * Loads the playlist's track at index and plays it from position once it is prepared: an
     * asset from the playlist's folder under assets, a downloaded track from its cached file, and
     * any other from its URL.
     */
    private void prepare(int index, int position) {
        // The old player goes first, so at most one exists and its listeners cannot fire for the
        // new track.
        releasePlayer();
        // The index is set before any broadcast, so receivers read the new current track from the
        // shared playlist.
        this.playlist.setCurrentIndex(index);
        this.trackIndex = index;
        this.currentItem = this.playlist.getItem(index);
        this.pendingSeek = position;
        setPlayerState(PlayerState.Preparing);
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        this.broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = broadcast("NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        this.broadcastManager.sendBroadcast(textChanged);

        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this.preparedListener);
        this.player.setOnCompletionListener(this.completionListener);
        this.player.setOnErrorListener(this.errorListener);
        try {
            AudioItem item = this.currentItem;
            // A cache not registered under this name gives null, and every track that is not an
            // asset then streams from its URL.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A null or empty
                // folder opens the uri at the assets root.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // setDataSource takes its own reference to the descriptor, so closing it right
                    // after leaves playback unaffected.
                    fd.close();
                }
                this.streaming = false;
            } else if (cache != null && cache.isDownloaded(item.uri)) {
                // The cached file's path is rebuilt from its stored name inside the cache folder.
                this.player.setDataSource(cache.getFilePath(item.uri));
                this.streaming = false;
            } else {
                this.player.setDataSource(item.uri);
                this.streaming = true;
            }
            // prepareAsync returns at once. Playback starts in preparedListener, and a failure
            // arrives through errorListener.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An asset that cannot be opened, or a data source the player rejects, fails here
            // rather than through a callback.
            fail();
        }
    }

    private void pause() {
        // Only a Playing track pauses; in any other state the intent is ignored. The position is
        // broadcast once here, because the ticker stops when the state leaves Playing.
        if (this.playerState == PlayerState.Playing) {
            this.player.pause();
            setPlayerState(PlayerState.Paused);
            broadcastPosition(getPosition());
        }
    }

    /**
     * Releases the player and ends the started service; a binding screen keeps it alive.
     */
    private void stop() {
        // The position is read before releasePlayer clears prepared; the -1 of an unprepared
        // player is stored as 0.
        int position = getPosition();
        this.stopPosition = Math.max(position, 0);
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * The track cannot be played: stops, then reports it with the track's title.
     */
    private void fail() {
        // Stopping first makes the Stopped state arrive before the error. The message still names
        // the failed track, because currentItem stays set.
        stop();
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_message, getNowPlayingText()));
        this.broadcastManager.sendBroadcast(error);
    }

    private void releasePlayer() {
        // Removing the ticker first keeps it from reading a released player.
        this.handler.removeCallbacks(this.positionTicker);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    /**
     * Sets the state on the service and its playlist, broadcasts it and keeps the service in the
     * foreground only while a track plays.
     */
    private void setPlayerState(PlayerState state) {
        this.playerState = state;
        // The playlist's copy lets screens that hold the playlist read the state without asking
        // the service.
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", this.currentItem);
        this.broadcastManager.sendBroadcast(intent);
        // Preparing leaves the foreground state as it is, so a skip from a playing track keeps the
        // notification up between tracks. Paused and Stopped take it down.
        if (state == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state != PlayerState.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Opens the playlist's screen, marked as coming from the notification.
     */
    private android.app.Notification buildNotification() {
        // className when set, else the package name plus "." plus classNameFragment.
        String screen = this.playlist.className != null ? this.playlist.className : getPackageName() + "." + this.playlist.classNameFragment;
        Intent intent = new Intent().setClassName(this, screen);
        intent.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of the single PendingIntent with request code 0
        // on each rebuild.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        // FILE names the track the position belongs to, so a receiver can match the two.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        intent.putExtra(PREFIX + "extra.FILE", this.currentItem.uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Example: "STATE_CHANGED" becomes "ae.mivotro.SurahYasinMp3.broadcast.STATE_CHANGED",
        // with the default category added for receivers' intent filters.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Keeps this very instance, whose current index and playerState the service advances.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the service's state at once.
            playlist.playerState = this.playerState;
        }
    }

    /**
     * With true, a PLAY of the track last stopped starts where it was stopped rather than at
     * startPosition. The track list clears it whenever it hands over its playlist.
     */
    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /**
     * With true (the default) the end of a track starts the next one by the playlist's modes;
     * with false playback stops there.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return this.playerState;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    /**
     * In ms, -1 while no track is prepared.
     */
    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 while no track is prepared or the track has no length, as a live stream.
     */
    public int getDuration() {
        return this.prepared && this.player.getDuration() > 0 ? this.player.getDuration() : -1;
    }

    public boolean hasDuration() {
        return getDuration() != -1;
    }

    public boolean isSeekable() {
        // Only a track with a known length can be sought.
        return hasDuration();
    }

    public boolean isPlaying() {
        return this.playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.playerState == PlayerState.Stopped;
    }

    /**
     * The loaded track comes from its URL.
     */
    public boolean isStreaming() {
        return this.player != null && this.streaming;
    }

    /**
     * The loaded track comes from the assets or the audio cache.
     */
    public boolean isLocalPlayback() {
        return this.player != null && !this.streaming;
    }

    public void seekTo(int millis) {
        // Ignored until the track is prepared. The new position is broadcast at once rather than
        // at the next tick.
        if (this.prepared) {
            this.player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    /**
     * The current item's title, or its uri when it has none.
     */
    public String getNowPlayingText() {
        String title = this.currentItem.title;
        if (title != null && title.length() > 0) {
            return title;
        }
        // An empty string, never null, when the item has neither a title nor a uri.
        return this.currentItem.uri != null ? this.currentItem.uri : "";
    }

    /**
     * The track loaded last, or AudioItem.empty() before the first; never null.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getPlayAction() {
        // The action strings that onStartCommand compares an intent's action with.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored in the playlist, which onCompletion and NEXT consult through next(); with no
        // playlist the call has no effect.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these give SEQUENTIAL and OFF.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
}
