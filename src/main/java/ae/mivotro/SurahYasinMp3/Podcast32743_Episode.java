/*
 * Shows one episode of a shared podcast playlist, with play and pause controls, a seek bar, a
 * cache or download status line, and menus to stream, download, cancel, delete, rewind or share.
 * onStart takes the playlist from Podcast32743_PlaylistManager, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services and unregisters the receivers. Commands reach AudioService as intents, while
 * state, position and download events come back as broadcasts that are acted on only for the shown
 * track. The fields playlist and trackIndex pick that track, and many methods first check that the
 * service holds a matching playlist on the same index.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most overrides near the end of the class are hooks of the base activity: the layout to set, the
 * toolbar and detail flags, toolbar colors, ad reloads and the analytics names.
 */
public class Podcast32743_Episode extends AndromoActivity {

    /**
     * Gates the Download and Download-and-play context entries and the download, cancel and delete
     * options items. While it is false, the context menu omits the first two and
     * onPrepareOptionsMenu hides the three options items.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance; isParentReachable returns its hasTheme answer for "material".
     */
    private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();
    /**
     * Position of this activity's class in the activity_000_classes array, searched once in
     * onCreate. It stays -1 until found, or when absent. loadTrack passes it to
     * StringLookup.getParentClassName.
     */
    int parentClassIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or in onStop. Callers
     * therefore check it, directly or through isCurrentlyPlaying and isServicePlayingPlaylist,
     * before use.
     */
    private AudioService audioService;
    /**
     * Set as soon as a bind is requested. Together with audioServiceConnected, it keeps onStart
     * from binding a second time while the first bind is still pending.
     */
    private boolean audioServiceBinding;
    /**
     * Set only once onServiceConnected receives a non-null service. startAudioService requests a
     * new binding while this is false.
     */
    private boolean audioServiceConnected;
    /**
     * Once the binding completes, links this activity's playlist with the one the service holds,
     * in whichever direction applies.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // If serviceRef.get() gives null, the connection is ignored and audioServiceConnected
            // stays false, so the next startAudioService binds again.
            Podcast32743_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (Podcast32743_Episode.this.audioService == null) {
                return;
            }

            Podcast32743_Episode.this.audioServiceConnected = true;
            // Runs before any playlist handover, so the seek bar first reflects whatever the
            // service was already doing.
            Podcast32743_Episode.this.updateSeekBar();
            // With a playlist of our own there are three cases. If the service has no playlist or
            // an empty one, ours is handed over as player type 2. If it holds a matching one, its
            // instance replaces ours, so both share the current index. If it holds another that is
            // not preparing, playing or paused, ours replaces it. A service busy with another
            // playlist keeps it.
            if (Podcast32743_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast32743_Episode.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast32743_Episode.this.audioService.setPlaylist(Podcast32743_Episode.this.playlist);
                    Podcast32743_Episode.this.audioService.playerType = 2;
                } else if (Podcast32743_Episode.this.playlist.matches(servicePlaylist)) {
                    Podcast32743_Episode.this.playlist = servicePlaylist;
                } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                        && servicePlaylist.playerState != AudioService.PlayerState.Playing
                        && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                    Podcast32743_Episode.this.audioService.setPlaylist(Podcast32743_Episode.this.playlist);
                    Podcast32743_Episode.this.audioService.playerType = 2;
                }
                // The goto-current-track item depends on the service's playlist, so the options
                // menu is rebuilt after the handover.
                Podcast32743_Episode.this.supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the elapsed time stops blinking,
                // just as updatePlayerState does when a Paused broadcast arrives.
                if (Podcast32743_Episode.this.audioService != null
                        && Podcast32743_Episode.this.playlist.getCurrentIndex() == Podcast32743_Episode.this.trackIndex
                        && Podcast32743_Episode.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = Podcast32743_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(Podcast32743_Episode.this.audioService.getCurrentItem())) {
                        Podcast32743_Episode.this.stopBlink();
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted only when it is
                // a non-empty player type 2 list and its className equals this class's name, or
                // its classNameFragment occurs in that name. Its current track is then loaded.
                Playlist servicePlaylist = Podcast32743_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast32743_Episode.this.audioService.getPlayerType() == 2) {
                    String activityClass = Podcast32743_Episode.this.getClass().getName();

                    if (activityClass.equals(servicePlaylist.className)
                            || activityClass.contains(servicePlaylist.classNameFragment)) {
                        Podcast32743_Episode.this.playlist = servicePlaylist;
                        Podcast32743_Episode.this.loadTrack(Podcast32743_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference, so the null checks elsewhere treat the service as gone.
            Podcast32743_Episode.this.audioServiceConnected = false;
            Podcast32743_Episode.this.audioService = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Bound in onStart and reached through the binder. It is nulled on disconnect and in onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as for the audio service, except that cacheServiceConnected is set once
     * the binder arrives, even when serviceRef.get() gives null.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceConnected;
    /**
     * Once the cache service is bound, points it at its files and brings the shown track's status,
     * stored position and menu up to date.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Podcast32743_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast32743_Episode.this.cacheServiceConnected = true;
            if (Podcast32743_Episode.this.audioCacheService != null) {
                // onStart makes the same two calls when the service is already connected, so every
                // start of the screen repeats them.
                Podcast32743_Episode.this.audioCacheService.selectFile("audio_cache.dat");
                Podcast32743_Episode.this.audioCacheService.mergeAndDelete("Podcast32743_cache.dat");
                if (Podcast32743_Episode.this.playlist != null) {
                    AudioItem item = Podcast32743_Episode.this.playlist.getItem(Podcast32743_Episode.this.trackIndex);
                    if (item != null) {
                        // Status first, then the stored position. The position is restored only
                        // when the service is not on this track, because progressUpdater and
                        // updateSeekBar already show the live one.
                        Podcast32743_Episode.this.refreshStatus(item.uri);

                        // Keep the live position when this track is the one the service is playing
                        boolean isServiceOnThisTrack = false;
                        if (Podcast32743_Episode.this.audioService != null) {
                            isServiceOnThisTrack = Podcast32743_Episode.this.playlist.matches(
                                    Podcast32743_Episode.this.audioService.getPlaylist())
                                    && Podcast32743_Episode.this.audioService.trackIndex == Podcast32743_Episode.this.trackIndex;
                        }
                        if (!isServiceOnThisTrack) {
                            Podcast32743_Episode.this.restoreProgress(item.uri);
                        }
                    }

                    // The download, cancel and delete items depend on cache state that was not
                    // available before the binding.
                    Podcast32743_Episode.this.updateMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast32743_Episode.this.cacheServiceConnected = false;
            Podcast32743_Episode.this.audioCacheService = null;
        }
    };
    private View buttonsView;
    private MenuItem cancelDownloadItem;
    private TextView currentTimeView;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Used by the cache receiver to post a status refresh 4.5 seconds after a deletion.
     */
    private final Handler handler = new Handler();
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Starts as STREAM until onStart reads the user's choice from
     * PodcastPreferences.getDefaultPlayMode. The play button and the Play context entry start
     * playback in this mode.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Shared playlist object, taken from Podcast32743_PlaylistManager or adopted from the service;
     * null until one is found.
     */
    private Playlist playlist;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private TextView totalTimeView;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Flips the current-time text between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the layout does not shift while it blinks.
     */
    private TitleBlinker blinkTask = new TitleBlinker(new Runnable() {

        @Override
        public final void run() {
            if (Podcast32743_Episode.this.currentTimeView != null) {
                Podcast32743_Episode.this.currentTimeView.setVisibility(Podcast32743_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast32743_Episode.this.blinkVisible = !Podcast32743_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. When the service is on the shown track, the seek bar and
     * elapsed time follow its position, and a position of 0 or less shows as 0:00. The loop
     * reposts itself only while the service is playing, so a pause ends it and updateSeekBar
     * restarts it when playback runs. onStop nulls seekBar and audioService, which also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Podcast32743_Episode.this.seekBar != null && Podcast32743_Episode.this.audioService != null
                    && (Podcast32743_Episode.this.audioService.isPlaying() || Podcast32743_Episode.this.audioService.isPaused())) {
                boolean isServiceOnThisTrack = false;
                if (Podcast32743_Episode.this.playlist != null) {
                    isServiceOnThisTrack = Podcast32743_Episode.this.playlist.matches(Podcast32743_Episode.this.audioService.getPlaylist())
                            && Podcast32743_Episode.this.audioService.trackIndex == Podcast32743_Episode.this.trackIndex;
                }
                if (isServiceOnThisTrack) {
                    int audioPosition = Podcast32743_Episode.this.audioService.getPosition();
                    if (audioPosition > 0) {
                        Podcast32743_Episode.this.seekBar.setProgress(audioPosition);
                        Podcast32743_Episode.this.setCurrentTime(TimeFormat.formatTime(audioPosition));
                    } else {
                        Podcast32743_Episode.this.seekBar.setProgress(0);
                        Podcast32743_Episode.this.setCurrentTime("0:00");
                    }
                }
                // The repost depends only on isPlaying, so the loop keeps running while the
                // service plays another track. It just leaves the bar alone in that case.
                if (Podcast32743_Episode.this.audioService.isPlaying()) {
                    Podcast32743_Episode.this.seekBar.postDelayed(Podcast32743_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Looked up lazily by getSeekBar, resetProgress and updateSeekBar. onStop nulls it, so the
     * next start finds the view again.
     */
    private SeekBar seekBar;
    /**
     * Index of the shown item in playlist; -1 means nothing is loaded. Only loadTrack and
     * onCreate's restore of the saved state change it.
     */
    private int trackIndex = -1;

    /**
     * A NONE from the service counts as unknown, the same as an unbound service, so the caller's
     * default is returned instead. For example, with the default PLAYING, a service answering NONE
     * gives PLAYING and one answering DOWNLOADED gives DOWNLOADED.
     */
    private CacheItem.CacheState getCacheStatusOrDefault(String url, CacheItem.CacheState defaultValue) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(url);
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return defaultValue;
    }
    /**
     * Looks the view up once and keeps it until onStop clears the field. It returns null while the
     * layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    private TextView statusView;
    /**
     * Visibility to apply on the next flip of the blinking elapsed time. The blink runnable
     * inverts it after each flip.
     */
    private boolean blinkVisible;
    /**
     * Toolbar background color passed in by onToolbarSwatchReady and painted on the controls and
     * the header.
     */
    private int toolbarColor;
    /**
     * Color for the control icons and texts. applyColor replaces it, and keeps the current value
     * when called with -1 while no toolbar_theme attribute exists.
     */
    private int textColor = -536870913;
    /**
     * Set in onCreate and used to register and unregister the three receivers, which therefore
     * hear only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single instance shared by the pause button and, while playing, by the buttons container.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Pauses only when the service is on the shown track; otherwise pausePlayback does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast32743_Episode.this.pausePlayback();
        }
    }

    /**
     * A value of -1 means take the color from the theme: the toolbar_theme attribute names a style
     * whose primary color becomes this.textColor. Any other value is stored directly. The stored
     * color is then tinted onto the play and pause icons with SRC_IN and set on five text views;
     * views missing from the layout are skipped.
     */
    private void applyColor(int textColor) {
        if (textColor == -1) {
            int styleAttrResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (styleAttrResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleAttrResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.textColor);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.textColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.textColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.textColor);
        }
    }

    /**
     * STOPPED and READY clear the line, so idle and ready tracks show no status text. Every other
     * state shows the label from getLabel.
     */
    private void showStatus(CacheItem.CacheState cacheState) {
        if (this.statusView == null) {
            this.statusView = findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                this.statusView.setText("");
            } else {
                this.statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Starts playback in the preferred playMode, whether the tap lands on the play button or on
     * the buttons container while nothing plays.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast32743_Episode.this.startPlayback(Podcast32743_Episode.this.playMode);
            Podcast32743_Episode.this.getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Values arrive in kilobytes from FileDownloaderReceiver. The bar is shown while progress is
     * below max and hidden once the two meet. For example, 512 of 2048 shows it and 2048 of 2048
     * hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a broadcast player state onto the screen. Playing refreshes the seek bar and shows the
     * cache status or PLAYING. Paused stops the blink and shows PAUSED. Stopped zeroes the
     * position and shows the cache status or STOPPED. Preparing shows buffering only for a
     * downloadable item not yet in the cache. Playing, Stopped and Preparing make the elapsed time
     * blink.
     */
    private void updatePlayerState(AudioService.PlayerState playerState) {
        updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
        if (playerState == AudioService.PlayerState.Playing) {
            updateSeekBar();
            startBlink();
            String url = getCurrentUrl();
            CacheItem.CacheState status = getCacheStatusOrDefault(url, CacheItem.CacheState.PLAYING);
            showStatus(status);
        } else if (playerState == AudioService.PlayerState.Paused) {
            stopBlink();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            resetProgress();
            startBlink();
            String url = getCurrentUrl();
            CacheItem.CacheState status = getCacheStatusOrDefault(url, CacheItem.CacheState.STOPPED);
            showStatus(status);
        } else if (playerState == AudioService.PlayerState.Preparing) {
            startBlink();
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable() && (this.audioCacheService == null
                        || !this.audioCacheService.isDownloaded(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * With no audio service, or one on another track, the position is -1, so only the status is
     * written and the stored progress is kept.
     */
    private void saveProgressAndStatus(String url, CacheItem.CacheState status) {
        if (url != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            // isCurrentlyPlaying checks only that the service is on this playlist and track, so
            // the position of a paused track is saved as well.
            if (isCurrentlyPlaying()) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.audioCacheService.setProgressAndStatus(url, position, status);
                return;
            }
            this.audioCacheService.setStatus(url, status);
        }
    }

    /**
     * Picks how to play the shown item. A local or ready item plays at once. A downloadable,
     * non-external item plays from the cache when downloaded, streams in STREAM mode, or is
     * otherwise queued for download with autoplay. Any other item, or an invalid trackIndex, does
     * nothing. A downloadable item without a bound cache service only shows an error toast.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
        // indexes into it. If the service is not yet bound, the intent is sent without the
        // handover, and onServiceConnected decides on it once the binding completes.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
        }
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return;
        }
        if (item.isLocal() || item.isReady()) {
            Intent startIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", this.trackIndex);
            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 2);
            // Playback resumes from the seek bar's position, which is also stored as the item's
            // progress. A missing seek bar gives 0.
            int seekTo = getSeekPosition();
            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.SEEK_TO", seekTo);
            if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(item.uri, seekTo);
            }
            showStatus(CacheItem.CacheState.PLAYING);
            startAudioService(startIntent);
        } else if (!item.isExternal() && item.isDownloadable()) {
            if (this.audioCacheService != null) {
                if (this.audioCacheService.isDownloaded(item.uri)) {
                    Intent startIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", this.trackIndex);
                    startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.SEEK_TO", seekTo);
                    this.audioCacheService.setProgress(item.uri, seekTo);
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    // If the service is already on this file and streaming it, the label reads
                    // STREAMING instead of PLAYING, so the status follows what the service is
                    // doing with the file.
                    if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                        status = CacheItem.CacheState.STREAMING;
                    }
                    showStatus(status);
                    startAudioService(startIntent);
                    return;
                }

                if (playerType == PlayerType.STREAM) {
                    Intent startIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", this.trackIndex);
                    startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.SEEK_TO", seekTo);
                    this.audioCacheService.setProgress(item.uri, seekTo);
                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                    // Mirrors the case above: the label becomes PLAYING when the service is
                    // already on this file and playing it locally.
                    if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isLocalPlayback()) {
                        status = CacheItem.CacheState.PLAYING;
                    }
                    showStatus(status);
                    startAudioService(startIntent);
                    return;
                }
                // In any other mode the file is queued for download with an autoplay intent that
                // plays it once downloaded. Nothing happens when canDownload refuses, that is when
                // the file is queued, downloading, downloaded or playing.
                if (canDownload(item.uri)) {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        // Without ready storage, only the toast is shown; no progress is stored
                        // and nothing is queued.
                        if (!NetworkState.isStorageReady()) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // As in the other branches, the seek position is stored before the
                        // download starts, so the item's stored progress matches the bar.
                        this.audioCacheService.setProgress(item.uri, getSeekPosition());
                        // createAutoplayIntent receives IdGenerator.next() as its request id. A
                        // false result from startDownload shows a toast and does nothing else.
                        if (!this.audioCacheService.startDownload(uri, false, true, Podcast32743.createAutoplayIntent(
                                this, this.playlist, this.trackIndex, item.title, IdGenerator.next()))) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * startService keeps the service running apart from this activity's binding. With no binding
     * yet, one is requested and onServiceConnected refreshes the seek bar; when already bound, the
     * seek bar is refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!this.audioServiceConnected) {
            this.audioServiceBinding = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Adds the entry only if its id is not already in the menu, so no id appears twice. Group and
     * order are both 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * Listens for AudioService broadcasts. onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.SurahYasinMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.STATE");
                int playertype = intent.getIntExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("ae.mivotro.SurahYasinMp3.extra.CURRENT_ITEM");
                // A state applies to this screen only when it is for player type 2, the playlist's
                // current index is the shown track, and the broadcast item is the playlist's
                // current item. Any other state change resets the screen to idle: position 0:00,
                // the play button and a blinking time.
                if (playertype == 2 && Podcast32743_Episode.this.playlist != null && currentItem != null
                        && Podcast32743_Episode.this.playlist.getCurrentIndex() == Podcast32743_Episode.this.trackIndex
                        && currentItem.isSameItem(Podcast32743_Episode.this.playlist.getCurrentItem())) {
                    // PlayerState.valueOf needs the STATE extra to be the exact name of a
                    // constant. A Playing state also shows or hides the goto-current-track item.
                    Podcast32743_Episode.this.updatePlayerState(AudioService.PlayerState.valueOf(state));
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        Podcast32743_Episode.this.updateGotoItem();
                    }
                    return;
                }

                Podcast32743_Episode.this.resetProgress();
                Podcast32743_Episode.this.updatePlayPauseButtons(false);
                Podcast32743_Episode.this.startBlink();
            } else if ("ae.mivotro.SurahYasinMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file are applied. Each one is also stored as the
                // file's progress, so a later restoreProgress resumes from it.
                String currentFile = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILE");
                if (Podcast32743_Episode.this.isCurrentFile(currentFile)) {
                    int seekPos = intent.getIntExtra("ae.mivotro.SurahYasinMp3.extra.SEEK_POSITION", 0);
                    if (Podcast32743_Episode.this.getSeekBar() != null) {
                        Podcast32743_Episode.this.seekBar.setProgress(seekPos);
                        Podcast32743_Episode.this.setCurrentTime(TimeFormat.formatTime(seekPos));
                    }
                    if (Podcast32743_Episode.this.audioCacheService != null) {
                        Podcast32743_Episode.this.audioCacheService.setProgress(currentFile, seekPos);
                    }
                }
            } else if (!"ae.mivotro.SurahYasinMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("ae.mivotro.SurahYasinMp3.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", -1);
                    // A change to the index already shown is skipped, so the screen is not rebuilt
                    // for it.
                    if (newTrackIndex != Podcast32743_Episode.this.trackIndex) {
                        Podcast32743_Episode.this.loadTrack(newTrackIndex);
                    }
                } else if ("ae.mivotro.SurahYasinMp3.broadcast.ERROR".equals(action) && Podcast32743_Episode.this.audioService != null) {
                    Podcast32743_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * The buttons container's click handler swaps with the state, so a tap anywhere on it pauses
     * while playing and plays otherwise. Exactly one of play and pause is shown; the other is
     * GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A download may start when the cache service is bound and the file is not QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. Any other state, NONE included, allows it. Without a
     * bound service the result is false.
     */
    private boolean canDownload(String url) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(url);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING
                || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Shows the item at trackIndex: title, position in the list, publish date, description and the
     * artist rows, then status, stored progress, duration, menus and controls. A null playlist, or
     * an index with no item, leaves everything unchanged, trackIndex included.
     */
    private void loadTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String artist = "";
                String pubDate = "";
                // A missing or empty date leaves pubDate empty, which hides the date view below. A
                // date that cannot be parsed is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date publishDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (publishDate != null) {
                        // The resolution is one minute, so anything under a minute reads as zero
                        // minutes.
                        pubDate = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.date;
                    }
                }
                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                } else {
                    // x_of_y gets a one-based position; for example, trackIndex 2 in a playlist of
                    // 5 gives 3 and 5.
                    String trackNum = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackNum);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateTextView = findViewById(R.id.date_text);
                if (pubDate == null || pubDate.length() <= 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setText(pubDate);
                    dateTextView.setVisibility(View.VISIBLE);
                }
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                TextView artistHeadingView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                // With artist empty, the else branch hides the artist heading, line and text.
                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The progress bar stays only while the file is DOWNLOADING, so a bar left over
                // from another track is hidden.
                refreshStatus(item.uri);
                CacheItem.CacheState currentStatus = getCacheStatus(item.uri);
                if (currentStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideProgressBar();
                }
                restoreProgress(item.uri);
                // Duration arrives in seconds while the seek bar counts thousandths, so 125
                // seconds sets a max of 125000. Without a positive duration, the total time and
                // max stay as they were.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormat.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.durationSeconds * 1000);
                    }
                }
                // Menus and controls are refreshed last, once trackIndex and the status reflect
                // the new item.
                updateGotoItem();
                updateMenu();
                updateControls();
                getActivityTitleForAnalytics();
                String type = "Podcast (" + StringLookup.getParentClassName(this, this.parentClassIndex) + ")";
            }
        }
    }

    /**
     * True when the service holds a playlist matching ours, whatever track it is on and whether or
     * not it plays.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts: a QUEUED file gives false here but true in isQueuedOrDownloading.
     */
    private boolean isDownloading(String url) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service state, so it can be true
     * while nothing plays.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Used for the Cancel download context entry and for the cancel options item in
     * onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service is on this playlist and its trackIndex is the shown one, whether it is
     * playing, paused or stopped. Callers that need actual playback also check
     * audioService.isPlaying().
     */
    private boolean isCurrentlyPlaying() {
        if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())
                || this.audioService.trackIndex != this.trackIndex) {
            return false;
        }
        return true;
    }

    /**
     * getCurrentUrl gives an empty string when no item is shown, and null or empty URLs are
     * rejected here, so nothing matches in that case.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheStatus(String url) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Pauses only the shown track: the cache entry is marked PAUSED first, then a PAUSE intent
     * goes to the service. When the service is on another track or playlist, nothing happens.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean isServiceOnThisTrack = false;
            if (this.playlist.matches(this.audioService.getPlaylist())
                    && this.audioService.trackIndex == this.trackIndex) {
                isServiceOnThisTrack = true;
            }
            if (isServiceOnThisTrack) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Seek bar progress on its thousandths scale, or 0 without a seek bar. It serves as the start
     * position for playback and as the stored progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Writes free text to the status line instead of a state label from showStatus. Both use the
     * cached statusView, which onStop clears.
     */
    private void setStatusMessage(String msg) {
        if (this.statusView == null) {
            this.statusView = findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(msg);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or item, so callers can
     * compare the result without a null check.
     */
    private String getCurrentUrl() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void refreshStatus(String url) {
        if (this.audioCacheService != null) {
            showStatus(this.audioCacheService.getStatus(url));
        }
    }

    private void hideProgressBar() {
        if (this.downloadProgress == null) {
            this.downloadProgress = findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is applied. A stored 0, or a missing cache service, leaves
     * the seek bar and time as they were.
     */
    private void restoreProgress(String uri) {
        int progress;
        if (this.audioCacheService != null && (progress = this.audioCacheService.getProgress(uri)) > 0 && getSeekBar() != null) {
            this.seekBar.setProgress(progress);
            setCurrentTime(TimeFormat.formatTime(progress));
        }
    }

    /**
     * The goto item is hidden without a service or a track, when the service is on another
     * playlist, or when the shown track is already the playlist's current one; otherwise it is
     * shown. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean currentVisible = this.gotoCurrentTrackItem.isVisible();
            if (this.audioService == null || this.trackIndex == -1 || !isServicePlayingPlaylist() || isCurrentTrack()) {
                if (currentVisible) {
                    this.gotoCurrentTrackItem.setVisible(false);
                    supportInvalidateOptionsMenu();
                }
            } else if (!currentVisible) {
                this.gotoCurrentTrackItem.setVisible(true);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeStr) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }
    }

    /**
     * With no cache service or playlist, all three download items are hidden. Otherwise an item
     * counts as downloadable only if it allows downloads and is not yet downloaded. The download
     * item then shows when canDownload agrees, and cancel shows while the file is DOWNLOADING.
     */
    private void updateMenu() {
        boolean changed = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String url = getCurrentUrl();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = false;
            if (audioItem != null && audioItem.isDownloadable() && !this.audioCacheService.isDownloaded(url)) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                boolean currentVisible = this.downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(url);
                if (currentVisible != shouldBeVisible) {
                    this.downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean currentVisible = this.cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(url);
                if (currentVisible != shouldBeVisible) {
                    this.cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean currentVisible = this.deleteItem.isVisible();
                boolean shouldBeVisible = isDownloadable && this.audioCacheService.isDownloaded(getCurrentUrl());
                if (currentVisible != shouldBeVisible) {
                    this.deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        }
        // The menu is invalidated once, and only if some visibility changed. Invalidation runs
        // onPrepareOptionsMenu, which sets the three items again from the cache state and
        // downloadsEnabled.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }
    }

    /**
     * Same state-to-screen mapping as updatePlayerState, but the state is read from the bound
     * service instead of a broadcast, and the buttons follow isPlaying. Without a service nothing
     * changes.
     */
    private void updateControls() {
        if (this.audioService != null) {
            boolean isPlaying = this.audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlayerState state = this.audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startBlink();
                String url = getCurrentUrl();
                CacheItem.CacheState status = getCacheStatusOrDefault(url, CacheItem.CacheState.PLAYING);
                showStatus(status);
            } else if (state == AudioService.PlayerState.Paused) {
                stopBlink();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                startBlink();
                String url = getCurrentUrl();
                CacheItem.CacheState status = getCacheStatusOrDefault(url, CacheItem.CacheState.STOPPED);
                showStatus(status);
            } else if (state == AudioService.PlayerState.Preparing) {
                startBlink();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isDownloadable() && (this.audioCacheService == null
                            || !this.audioCacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The elapsed time reads 0:00 even when the layout has no seek bar.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service is seekable and on the shown
     * track, the bar takes its duration and live position, and the once-a-second poll starts if it
     * is playing. Otherwise the bar shows the stored progress, or 0. A change listener is then
     * installed, and the buttons show pause only while the service plays this track. Without a
     * bound service nothing happens.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isServiceOnThisTrack = false;
            if (this.playlist != null) {
                isServiceOnThisTrack = this.playlist.matches(this.audioService.getPlaylist())
                        && this.audioService.trackIndex == this.trackIndex;
            }
            if (this.audioService.isSeekable() && isServiceOnThisTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTime(duration > 0 ? TimeFormat.formatTime(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem currentItem = null;
                if (this.playlist != null) {
                    currentItem = this.playlist.getItem(this.trackIndex);
                }
                // Without the cache service or an item, the bar goes to 0 but the elapsed text is
                // left as it was.
                if (this.audioCacheService == null || currentItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int progress = this.audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatTime(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            // Each call installs a new listener in place of the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast32743_Episode.this.audioService != null) {
                        boolean isServiceOnThisTrack = false;
                        if (Podcast32743_Episode.this.playlist != null) {
                            isServiceOnThisTrack = Podcast32743_Episode.this.playlist.matches(
                                    Podcast32743_Episode.this.audioService.getPlaylist())
                                    && Podcast32743_Episode.this.audioService.trackIndex == Podcast32743_Episode.this.trackIndex;
                        }
                        if (isServiceOnThisTrack) {
                            Podcast32743_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast32743_Episode.this.setCurrentTime(TimeFormat.formatTime(progress));
                        if (Podcast32743_Episode.this.audioCacheService != null) {
                            Podcast32743_Episode.this.audioCacheService.setProgress(Podcast32743_Episode.this.getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlaying = false;
            if (this.audioService.isPlaying() && isServiceOnThisTrack) {
                isPlaying = true;
            }
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void stopBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeView. Otherwise it starts the
     * blink and makes the time visible at once.
     */
    private void startBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies cache service events only when they concern the shown file, except LOADED, which is
     * matched by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                // Only the two cache files this screen uses trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32743_cache.dat"))) {
                    Podcast32743_Episode.this.updateMenu();
                }
            } else if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    Podcast32743_Episode.this.updateMenu();
                }
            } else if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    Podcast32743_Episode.this.hideProgressBar();
                    Podcast32743_Episode.this.updateMenu();
                    Podcast32743_Episode.this.showStatus(CacheItem.CacheState.DOWNLOADED);
                    // Stores DOWNLOADED together with the live position when the service is on
                    // this track, or the status alone otherwise.
                    Podcast32743_Episode.this.saveProgressAndStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    Podcast32743_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4.5 seconds, then the status is worked out
                    // again. It reads PLAYING or PAUSED from a bound service that is in that
                    // state, and the cache status in every other case. The menus are then
                    // refreshed.
                    if (Podcast32743_Episode.this.handler != null) {
                        Podcast32743_Episode.this.handler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                if (Podcast32743_Episode.this.audioService != null) {
                                    if (Podcast32743_Episode.this.audioService.isPlaying()) {
                                        Podcast32743_Episode.this.showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast32743_Episode.this.audioService.isPaused()) {
                                        Podcast32743_Episode.this.showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast32743_Episode.this.audioCacheService != null) {
                                        Podcast32743_Episode.this.showStatus(Podcast32743_Episode.this.audioCacheService.getStatus(
                                                Podcast32743_Episode.this.getCurrentUrl()));
                                    }
                                } else if (Podcast32743_Episode.this.audioCacheService != null) {
                                    Podcast32743_Episode.this.showStatus(Podcast32743_Episode.this.audioCacheService.getStatus(Podcast32743_Episode.this.getCurrentUrl()));
                                }
                                Podcast32743_Episode.this.updateMenu();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast32743_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    Podcast32743_Episode.this.showStatus(CacheItem.CacheState.CANCELLED);
                    Podcast32743_Episode.this.updateMenu();
                }
            } else if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    String message = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Podcast32743_Episode.this.setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        Podcast32743_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast32743_Episode.this.updateMenu();
                }
            } else if ("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    String statusString = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.STATUS");
                    if (statusString != null) {
                        // valueOf needs the STATUS extra to be the exact name of a CacheState
                        // constant; a null extra is skipped.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        Podcast32743_Episode.this.showStatus(status);
                        Podcast32743_Episode.this.updateMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows download progress, cancellation and errors for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("ae.mivotro.SurahYasinMp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("ae.mivotro.SurahYasinMp3.extra.TOTAL_BYTES", 0L);
                    // With a known size, the status reads as an amount of a total and the bar
                    // moves in kilobytes. With an unknown total, given as 0, only the bytes so far
                    // are shown and the bar is left as it was.
                    if (totalBytes > 0L) {
                        Podcast32743_Episode.this.setStatusMessage(TimeFormat.formatBytesProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast32743_Episode.this.updateDownloadProgress(TimeFormat.toKilobytes(progressBytes), TimeFormat.toKilobytes(totalBytes));
                    } else {
                        Podcast32743_Episode.this.setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A menu refresh on each progress event keeps the cancel item in step with the
                    // status.
                    Podcast32743_Episode.this.updateMenu();
                }
            } else if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    Podcast32743_Episode.this.showStatus(CacheItem.CacheState.CANCELLED);
                    Podcast32743_Episode.this.hideProgressBar();
                    Podcast32743_Episode.this.updateMenu();
                }
            } else if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast32743_Episode.this.getCurrentUrl())) {
                    String message = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Podcast32743_Episode.this.setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        Podcast32743_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                    }
                    // Cancelled and failed downloads both hide the progress bar. A message from
                    // the downloader is shown in place of the ERROR label.
                    Podcast32743_Episode.this.hideProgressBar();
                    Podcast32743_Episode.this.updateMenu();
                }
            }
        }
    }

    /**
     * The parent class list that onCreate searches.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the shared lookup's answer for the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    /**
     * Handles context entries 11 to 19, added in onCreateContextMenu. Entries that break
     * (download-and-play with an item, stream, play) fall through to the analytics title lookup
     * and return true; the others return true directly. Unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case 11:
                // Without a bound cache service, the download is requested with a DOWNLOAD intent
                // that carries the autoplay intent and also starts the service.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        int requestId = IdGenerator.next();
                        PendingIntent autoplayIntent = Podcast32743.createAutoplayIntent(this, this.playlist, this.trackIndex, item.title, requestId);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            Intent startIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", getCurrentUrl());
                            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", true);
                            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    // Plain download without autoplay, through the bound service or through a
                    // DOWNLOAD intent.
                    this.audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    // Cancel needs a bound cache service; without one the entry does nothing.
                    this.audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 14:
                // Stream ignores the preferred mode; Play, entry 15, uses it.
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(this.playMode);
                break;
            case 16:
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isServicePlayingPlaylist()) {
                    // Stop applies to the whole playlist, not just the shown track.
                    intent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isServicePlayingPlaylist()) {
                    // Rewind sets the service to 0 and resets the stored progress of the
                    // playlist's current item, which may differ from the shown one. The seek bar
                    // is zeroed only when the service is on the shown track.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.audioCacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the play and pause clicks, and registers the buttons for
        // context menus so a long press opens them. It then finds this activity's parent index and
        // restores trackIndex. onStart loads the track itself once the playlist is known.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32743_activity_title);
        ViewStub controlsView = findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's id from its own layout.
            controlsView.setInflatedId(View.NO_ID);
            // If inflation gives null, the stub is hidden.
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // Find this activity's position in the parent class list, -1 if absent
        if (this.parentClassIndex == -1) {
            // Compares each entry, prefixed with the package name and a dot, against this
            // podcast's class name. For example, an entry at index 1 equal to the part after that
            // prefix sets parentClassIndex to 1. The first match ends both loops.
            int[] arrayIds = {R.array.activity_000_classes};
            String myClassName = "ae.mivotro.SurahYasinMp3.Podcast32743";
            boolean handled = false;
            for (int id : arrayIds) {
                String[] classNames = getResources().getStringArray(id);
                String prefix = getPackageName() + ".";
                int length = classNames.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (myClassName.equals(prefix + classNames[i])) {
                        this.parentClassIndex = i;
                        handled = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (handled) {
                    break;
                }
            }
        }

        // The saved index is kept even without a playlist, so onStart can load it.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast32743_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The content ad is requested here and again in onDelayedAdLoad.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColor take the toolbar theme's primary color.
        applyColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the controls; without a bound cache service and a
        // playlist it gets only the header. A downloadable item not yet cached gets the download
        // entries when enabled and allowed, cancel while queued or downloading, stream unless the
        // file is streaming, downloading, downloaded, playing or paused, and pause or stop for
        // this track. Other items get play, pause and stop according to playback state. Rewind
        // appears when the bar is past 0, and delete when the file is cached.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isDownloadable() && !this.audioCacheService.isDownloaded(getCurrentUrl())) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canShowStream = false;
                String uri = getCurrentUrl();
                if (this.audioCacheService != null) {
                    CacheItem.CacheState status = this.audioCacheService.getStatus(uri);
                    if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED) {
                        canShowStream = true;
                    }
                }
                if (canShowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentlyPlaying is false without a service, so the isPlaying and isPaused
                // calls after it never see a null service.
                if (isCurrentlyPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                // In this branch audioService is null, so isCurrentlyPlaying() is false and the
                // condition short-circuits before isPlaying; Play is added every time.
                if (!isCurrentlyPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentlyPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentlyPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Reads the cached seekBar field, so after onStop clears it Rewind is left out until
            // the bar is looked up again.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.isDownloaded(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps the goto, download, cancel and delete items in fields, so updateMenu and
        // updateGotoItem can toggle them without a menu reference.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A relaunch delivers a new intent to this instance. The manager's playlist replaces ours
        // when it has one, and a TRACK_INDEX other than -1 is loaded.
        if (intent != null) {
            setIntent(intent);
            Playlist servicePlaylist = Podcast32743_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null) {
                this.playlist = servicePlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        // Most items act and return true at once; preferences and share build an intent and break
        // out to the shared startActivity below.
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.audioCacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The share text is the title, followed by any of artist, album and date in
                // parentheses, then the item URI. For example, title Ep, artist A, album B and a
                // parseable date give "Ep (A, B, formatted date) uri". With none of the three it
                // is just "Ep uri".
                String listeningTo = "";
                String titleText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String displayText = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = displayText + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            displayText = details + ")";
                        }
                        listeningTo = displayText + " " + item.uri;
                    }
                    titleText = listeningTo;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to wraps the text; with no playlist, the activity title is shared
                // instead.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                break;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("ae.mivotro.SurahYasinMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto shows when the service is on this playlist and the playlist's current index is set
        // and differs from the shown track.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isServiceOnThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(isServiceOnThisPlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        // The download items follow the same rules as updateMenu, except that cancel also covers
        // QUEUED. All three are hidden while downloadsEnabled is false or the cache service or
        // playlist is missing.
        if (downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
            String url = getCurrentUrl();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = false;
            if (audioItem != null && audioItem.isDownloadable() && !this.audioCacheService.isDownloaded(url)) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && canDownload(url));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(isDownloadable && this.audioCacheService.isDownloaded(getCurrentUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onCreate reads back.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        // Fetches the playlist if needed and shows the restored or requested track, reads the play
        // mode, binds the audio service, starts and binds the cache service, registers each of the
        // three receivers once, and finally syncs the seek bar.
        int trackIndex;
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast32743_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent startIntent = getIntent();
                // The launch intent's TRACK_INDEX is used only when no track was restored; -1
                // means none was given.
                if (startIntent != null && (trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1)) != -1) {
                    loadTrack(trackIndex);
                }
            }
        }
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed but does not start it; startAudioService
        // starts it when playback begins.
        if (!this.audioServiceConnected && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent startIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceConnected && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent startIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // The cache service is also started, so it keeps running after onStop unbinds.
            bindService(startIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.mergeAndDelete("Podcast32743_cache.dat");
        }
        // Each receiver is created only while its field is null, and onStop nulls the field after
        // unregistering, so one registration is held per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.SurahYasinMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.SurahYasinMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.SurahYasinMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.SurahYasinMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.SurahYasinMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
            }
        }
        // On a fresh start the audio binding has not completed yet, so with no service this does
        // nothing; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // requestSave gets the cache service reference before it is nulled below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        // Bound services are unbound, and their flags and references cleared. The receivers are
        // then unregistered, and the cached status view and seek bar dropped so the next start
        // finds them again.
        if (this.audioServiceConnected) {
            unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        if (this.cacheServiceConnected) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheServiceConnected = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.statusView = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the backgrounds as they are. The text color is applied either
        // way, and a -1 text color falls back to the theme.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsHolder = findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32743_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
