/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService and handles
 * downloads through AudioCacheService, keeping a seek bar, time labels, a title line and transport
 * buttons in step with playback. The playlist is built at once from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded, expanded and saved by Audio338424_PlaylistManager,
 * which reports back by local broadcast to PlaylistManagerReceiver. The playlist field and the
 * audioService reference are the state that the connection callbacks, the receivers and the click
 * handlers all read and replace. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them. onServiceConnected then reconciles the activity's playlist
 * with the service's and consumes any pending auto-play request. Shuffle and repeat modes are kept
 * in shared preferences and win over the playlist's own values whenever they are read.
 */
package ae.mivotro.SurahYasinMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance is the click listener for every transport button, telling them apart by view id in
 * onClick, and the track list adapter reports row taps and context menu requests back to it.
 */
public class Audio338424 extends AndromoActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener, PlaybackObserver.PlaybackListener, PlaybackObserver.PlaybackStateListener, View.OnClickListener {
    /**
     * Key in the activity's own getPreferences file for the first fully visible list row;
     * saveListPosition writes PLAYER_STATE and CURRENT_TRACK to the same file.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the getAudioPrefs file, holding enum constant
     * names that getStoredShuffleMode and getStoredRepeatMode turn back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name of the preferences file behind getAudioPrefs, which is separate from the file that
     * getPreferences returns for the list position.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCES = "ae.mivotro.SurahYasinMp3.AudioActivity";

    // Bundle instance state keys
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Launch-intent extra naming a track index to play once the service is connected; a missing
     * extra reads as -1, which means no auto-play.
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";
    private static final String FromNotification = "fromNotification";

    // Dialog id's
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them and pass any other id to the superclass.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one lookup; isParentReachable asks it whether the
     * "material" theme is present.
     */
    private static AndromoActivity.ThemeLookup parentLookup = new AndromoActivity.ThemeLookup();

    /**
     * Set only by onToolbarSwatchReady when it gets a background other than -1, and then painted
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing, so that
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; until the service
     * connects it is null, so almost every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with an explicit intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that a background pass stops touching the cache once the
     * activity is no longer visible.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Together with the trackInfo strings below, this is the content of the track info dialog.
     * showTrackInfo sets it, and it is saved and restored with the instance state so a recreated
     * activity can draw the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable and cleared when a result arrives, the progress dialog is cancelled, the asset
     * cannot be opened, or the activity is destroyed.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it
     * through this reference.
     */
    InfoTask infoTask;
    /**
     * Stream URI that hasNewHtml compares against; when a live stream's URI equals it, the
     * metadata lookup is skipped and an empty TrackInfo is shown. volatile makes a write by one
     * thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager. It decides whether onCreate loads
     * through the manager, whether onStop saves, and whether onRestart resyncs.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or track list refresh plays the first track and then
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Refresh action item of the options menu; null before the menu exists or after the refresh
     * item is removed, in which case showRefreshMenu only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * applies it, and it is saved with the instance state.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; its buttons clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. A broadcast from the playlist manager replaces it, and so does a
     * connecting service holding a matching playlist, so that both sides then share one instance.
     */
    private Playlist playlist;
    private AudioCacheStore cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate looks up the app's default theme once, and the share
     * actions use it to get the app name.
     */
    int defaultTheme = -1;

    /**
     * Menu sound code (1 ringtone, 2 notification, 3 alarm) and track index carried across a
     * permission request or the system settings screen. -1 means none, and both are reset once
     * each request finishes.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * activeColor tints the transport buttons and time texts, inactiveColor tints shuffle and
     * repeat while they are off; applyToolbarColors recomputes both from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * These two flags keep binding single: onStart binds only when both are false, playTrackAt
     * binds only when serviceBound is false, and onStop unbinds when either is true and resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * All true here. They gate the context menu entries, their handlers and the share action in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled by each blinker tick and used to choose the next visibility of the current time
     * text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * the dialog changes that lookup callbacks trigger go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index from the launch intent's AutoPlayTrack extra. onServiceConnected or refreshTrackList
     * consumes it once and resets it to -1, so it does not replay on a later connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. It adopts or hands over the playlist and then performs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference comes from the binder's serviceRef, and the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redrawn first so the seek bar, times and buttons show any playback already running
            // before the playlist is reconciled.
            refreshPlaybackUi();

            // A service paused on this activity's playlist starts the blinking time display, as
            // the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            // If the service holds a non-empty playlist that matches ours, the activity adopts the
            // service's instance and gives it to the adapter, so both see one current index.
            // Otherwise the service receives our playlist. Both paths reset startPosition and
            // continue-playback.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.matches(playlistFromService)) {
                        playlist = playlistFromService;

                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit track from the launch intent wins over autoPlayPending, and each is
                // cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Icons are drawn from getShuffleMode and getRepeatMode, which read the stored
            // preferences before the playlist or service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and points the cache at its data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // audio_cache.dat is selected as the working file first, then Audio338424_cache.dat is
            // passed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio338424_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Both the bound flag and cacheBinding are dropped when the cache service disconnects.
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        // Each tick applies the current flag and then flips it. titleBlinkVisible starts false, so
        // the first tick hides the time, the second shows it, and so on.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time to the service position and posts itself again a second
     * later while the service reports playing. The chain ends at the first run that finds the
     * service not playing or either the service or seek bar null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so it runs on that view's UI thread and its
                        // pending run can be looked up by the same view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with absent parts left out, adds the URI for URL
     * tracks, and wraps the result in the listening_to string. A track with no title uses its URI
     * alone, and a null track yields listening_to with an empty argument.
     */
    private String describeTrack(AudioItem track) {
        String result = "";

        if (track != null) {
            String description = track.title;

            if (description != null && description.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Example: title "A", artist "B", no album, year "2020" gives "A (B, 2020)"; title
                // "A" with only an album "C" gives "A (C)"; a title alone stays "A".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", ";
                            description += album;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (track.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }

                result = description;
            } else if (track.uri != null && track.uri.length() > 0) {
                result = track.uri;
            }
        }

        // The empty result is still formatted, so the returned string holds at least the
        // listening_to text.
        return getString(R.string.listening_to, result);
    }

    /**
     * Sound types are the RingtoneManager types, and any other value throws. Callers turn the menu
     * code 3 into TYPE_ALARM first.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * From API 23 the WRITE_SETTINGS grant is checked at run time with Settings.System.canWrite;
     * below that it is granted at install and the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service when a ringtone is asked for; any failure shows a toast and returns. Then
     * SetRingtoneService does the work and reports back with the RINGTONE_SET or ERROR broadcast.
     * type must be a RingtoneManager type, since the error toasts pass it to getSoundTypeName,
     * which throws otherwise.
     */
    private void setAsSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A local copy keeps the checks and the intent working on one playlist instance even if
        // the field is replaced meanwhile.
        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selection = null;
        // Any index outside the playlist leaves selection null and ends in the
        // could-not-get-selected-item toast.
        if (playlist.isValidIndex(position)) {
            selection = playlist.getItem(position);
        }
        if (selection == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selection.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // PHONE_TYPE_NONE counts as no phone service. Only ringtones are refused then; notification
        // and alarm sounds go ahead.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the parcelled item, the playlist's folder and the RingtoneManager
        // type as extras.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("ae.mivotro.SurahYasinMp3.SetRingtoneService.AUDIO_ITEM", selection);
        setRingtoneIntent.putExtra("ae.mivotro.SurahYasinMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("ae.mivotro.SurahYasinMp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * The code and track are stored before anything else so that the permission result or the
     * settings round trip can finish the job. Then one of three paths runs: a rationale dialog, a
     * direct permission request, or, when storage permission is already granted, an immediate
     * setAsSound.
     */
    private void setAsSoundWithPermission(int sound, int position) {
        pendingPermissionCode = sound;
        pendingPermissionTrack = position;

        // WRITE_EXTERNAL_STORAGE is checked here; the WRITE_SETTINGS grant is checked earlier by
        // the callers through canWriteSettings.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button requests the permission; cancel, the back key and
            // any other button clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound code 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio338424.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound);
            }
        } else {
            // Menu code 3 is the alarm and maps to TYPE_ALARM.
            switch (sound) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Codes other than 1, 2 and 3 start nothing, and the pending values are cleared in
            // every case here.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains the need for WRITE_SETTINGS and, on OK, opens the system screen for this package
     * with request code 50. onActivityResult then checks the grant and continues through
     * setAsSoundWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int sound, int position) {
        pendingPermissionCode = sound;
        pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than the
                        // list of all apps.
                        intent.setData(Uri.parse("package:ae.mivotro.SurahYasinMp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument,
        // while the cancel listener handles back presses and taps outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. The pending sound is
     * resumed only if the grant now holds and both pending values are set; super receives every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The time and title setters look up their view lazily and keep it. A missing view makes them
     * do nothing, so they can be called before the controls are inflated.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the saved state and the no_track
     * comparisons follow the latest text even without a view.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The intent carries the file name and the age limit as extras. onCreate passes one day or 0,
     * and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Explicit LOAD intent to the playlist manager with the playlist file name and age limit.
        // The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver expands from resources on the latter.
        Intent intent = new Intent("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.action.LOAD", null,
            this, Audio338424_PlaylistManager.class);
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME", "Audio338424_playlist.json");
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to write is handed over first through
     * the manager's static setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.action.SAVE", null,
            this, Audio338424_PlaylistManager.class);
        saveIntent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME", "Audio338424_playlist.json");
        Audio338424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the manager an empty playlist with this activity's id, modes and category, plus the
     * ids of the four resource arrays. The manager fills it, saves it because of
     * SAVE_AFTER_EXPANDING and broadcasts PLAYLIST_EXPANDED, whose handler hides the spinner this
     * method shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio338424_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // The same id that onCreate gives a directly built playlist.
        playlistBuilder.id = "Audio338424/playlist_0";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.category = getClass().getName();
        Audio338424_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338424_track_files);
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338424_track_titles);
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338424_track_descriptions);
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338424_track_types);
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME", "Audio338424_playlist.json");
        intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Before the options menu exists there is no item to spin, so the request is recorded in
     * refreshPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem == null) {
            refreshPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
    }

    /**
     * refreshPending is cleared even when there is no menu item, so a spinner requested earlier is
     * not shown later.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        refreshPending = false;
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * ours. Seek handling, the receivers and the prev and next buttons depend on it so they leave
     * another screen's playback alone.
     */
    private boolean isPlayingPlaylist() {
        boolean result;

        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.matches(this.audioService.getPlaylist());
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, restores
     * the saved scroll position, and then performs any pending auto-play. It needs trackList,
     * which onCreate sets.
     */
    private void refreshTrackList() {
        if (this.trackList == null)
            return;

        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Example: the service playing this playlist with autoPlayTrack 3 plays
                // nothing, yet the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state return false.
     */
    private static boolean isStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Reads the index saved by saveListPosition from the activity's own preferences; with nothing
     * saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX, 0);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0, and the playlist's player
     * state name and current index. Nothing is written while the layout manager is null, and
     * commit writes synchronously before returning.
     */
    private void saveListPosition() {
        int index = 0;

        if (trackLayoutManager != null) {
            index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    settingsEditor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        settingsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        settingsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    settingsEditor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops it. When the service is not on
     * our playlist, the controls reset to a "no track" state and the method returns; otherwise
     * max, progress, times and title come from the service, and a fresh seek listener is
     * installed.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService == null || !isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();

            // The adapter is redrawn so rows stop showing a playing or paused track.
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        this.seekBar.setEnabled(true);

        if (audioService.hasDuration()) {
            // Set seekbar maximum before progress
            int max = audioService.getDuration();
            this.seekBar.setMax(max);

            // The title is taken from the service only when none is shown or it still reads
            // no_track, so an error message set by the ERROR broadcast is not overwritten.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(this.audioService.getNowPlayingText());
            }

            // A position or duration of -1 shows as "0:00".
            String filteredCurrentTimeString = "0:00";
            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                filteredCurrentTimeString = TimeFormat.formatTime(position);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTimeText(filteredCurrentTimeString);

            int duration = audioService.getDuration();
            String filteredTotalTimeString = "0:00";

            if (duration != -1) {
                filteredTotalTimeString = TimeFormat.formatTime(duration);
            }
            setTotalTimeText(filteredTotalTimeString);

            // Starts the one-second progress updater chain only while the service reports playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            seekBar.setProgress(0);
        }

        // User drags seek the service only while our playlist is the one playing, but the time
        // label follows the thumb whenever the service exists; changes made by code are ignored.
        SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String currentTimeString = TimeFormat.formatTime(progress);
                        setCurrentTimeText(currentTimeString);
                    }
                }
            }
        };

        this.seekBar.setOnSeekBarChangeListener(seekChangeListener);

        // The play and pause buttons are set from the service's playing state at the end of the
        // refresh.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Pause shows only while playing our playlist and play shows otherwise, so exactly one of the
     * two is visible whenever both views exist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean currentPlaylist = false;
        if (playing && isPlayingPlaylist()) {
            currentPlaylist = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist's current index even when no track is found, then, if the adapter has a
     * track at index and the service exists, hands the playlist over and sends a play action with
     * the index. A service that is not yet bound is bound after the intent is started.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // trackList is dereferenced unchecked, so this relies on onCreate having set it.
        TrackListAdapter trackListAdapter = (TrackListAdapter) this.trackList.getAdapter();
        AudioItem track = null;
        if (trackListAdapter != null) {
            track = (AudioItem) trackListAdapter.getItem(index);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * cache's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service, first carrying over the current track and player state
     * when the service plays an equivalent list. When the service's playlist is not the activity's
     * instance and does not match newPlaylist, the method returns without handing anything over. A
     * service without a playlist receives newPlaylist directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.initialize();

                // isSame and matches are different checks: the index is carried over only when the
                // service's playlist is not the activity's instance yet matches the new one.
                if (!currentPlaylist.isSame(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item the
                    // service plays; otherwise the item is searched in the new list by identity,
                    // then by URI. Example: the old list plays x.mp3 at 2, the new list holds
                    // x.mp3 at 4, so the new index becomes 4.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An item not found leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The player state is copied whenever the service has a playlist, including the
                // isSame case that skips the index work.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // startPosition is reset on every hand-over, so the service starts tracks from their
            // beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the time visible again, since the blinker may have left it hidden; it
     * does nothing until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: controls are inflated and wired first, then saved state is read, then the
     * playlist source is chosen. An idle manager with an expandable list is asked to load; a
     * non-expandable list is built at once from the resource arrays; while the manager is busy
     * only the menu flags and spinner are set and the pending broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio338424_activity_title);

        // The music controls come from a ViewStub, and its views must be inflated before the
        // buttons below can be looked up.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        this.trackList = findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);

        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);

        // Resolved only once; -1 marks it as not yet known.
        if (this.defaultTheme == -1) {
            this.defaultTheme = AppTheme.getDefaultTheme(this);
        }

        boolean gettingTrackInfo = false;

        // On recreation the track info dialog content, the lookup in progress, the title and the
        // refresh flags are brought back, so a rotation keeps the dialog and spinner.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // A saved item means a lookup was in flight, which lowers the playlist age limit below
            // to 0.
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read on every creation, including recreation, and consumed
            // after the service connects or the list refreshes.
            this.autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);

            intent.getBooleanExtra(FromNotification, false);
        }
        this.autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is started; the
        // pending broadcast will deliver the playlist.
        boolean expanding = Audio338424_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338424_track_types, R.array.Audio338424_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // One day is sent as the manager's MAX_AGE_MILLISECS extra. 0 is sent while the
                // track info dialog is showing or its lookup is pending.
                long maxAgeMillisecs = (!this.showingTrackInfo && !gettingTrackInfo) ? Audio338424_PlaylistManager.ONE_DAY : 0L;

                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio338424/playlist_0";
                playlistBuilder.setTracks(this, R.array.Audio338424_track_files,
                        R.array.Audio338424_track_titles, R.array.Audio338424_track_descriptions,
                        R.array.Audio338424_track_types);
                playlistBuilder.source = Playlist.Source.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.category = getClass().getName();
                // Built synchronously, so the list shows at once without a manager round trip.
                this.playlist = playlistBuilder.build();

                refreshTrackList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the list is expandable.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338424_track_types, R.array.Audio338424_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio338424_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The scroll position is stored on every pause, so restoreListPosition can return to it after
     * the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save state
        saveListPosition();

        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets configChanging; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and lookup state together with the refresh flags and status text
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingInfoItem);
        }
        outState.putString(LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the service if no bind is active or pending, registers the three local receivers if
     * they are not registered, then redraws the playback controls from whatever service state is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to local service
        if (!this.serviceBound && !this.bindingInProgress) {
            // The flag is set before bindService so a second onStart or playTrackAt does not bind
            // again while this one is pending.
            this.bindingInProgress = true;

            Intent queryIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.START", null, this, AudioService.class);
            queryIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 0);
            bindService(queryIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create audio service receiver
        if (this.audioServiceReceiver == null) {
            // The filters go through LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach the receivers.
            IntentFilter audioServiceFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("ae.mivotro.SurahYasinMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("ae.mivotro.SurahYasinMp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("ae.mivotro.SurahYasinMp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("ae.mivotro.SurahYasinMp3.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter, so broadcasts must carry a category set
            // that this filter accepts.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The null checks around creation let onStart run repeatedly without registering a
            // receiver twice; onStop clears the fields.
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        // Create ringtone receiver
        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("ae.mivotro.SurahYasinMp3.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
            }
        }

        // Create playlist manager receiver
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshed at the end so a service already connected paints its current state at once.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, the manager's saved status decides the resync. EXPANDED
        // expands again from the resources, and SAVED reloads the file with a one-day limit.
        if (this.playlistExpandable) {
            // Ads are refreshed only on this expandable-playlist path.
            AdHelper.refresh();
            PlaylistLoadStatus playlistStatus = Audio338424_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistLoadStatus.SAVED) {
                loadPlaylist(Audio338424_PlaylistManager.ONE_DAY);
            }
        }
    }

    /**
     * Saves the expandable playlist unless the manager is busy, cancels the cache task, unbinds,
     * unregisters the receivers so no broadcast reaches a stopped screen, and drops cached views
     * and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, since the list it holds
        // would be written then anyway.
        if (this.playlistExpandable) {
            if (!Audio338424_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is released too. bindingInProgress is reset together with
        // serviceBound, so the next onStart binds again.
        if (this.serviceBound || this.bindingInProgress) {
            // unbindService is called for a pending bind as well as a completed one.
            unbindService(this.playerConnection);
            this.serviceBound = false;

            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release the views so that they are looked up again on the next start
        this.trackTitleView = null;
        this.seekBar = null;

        // hideRefreshMenu also clears refreshPending.
        hideRefreshMenu();
    }

    /**
     * Inflates the options menu, forces share into the action bar, and keeps the refresh item only
     * for lists that can be refreshed, holding its handle so the spinner can be set later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share action in the action bar
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied as soon as the item handle is
        // known.
        if (this.needRefreshAction) {
            // Save refresh menu item handle
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;

            // Remove refresh menu items
            menu.removeItem(R.id.refresh);
        }

        // This three-argument call is the AndromoActivity overload, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes each time the menu
     * opens; repeat falls back to the off item for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu by item id; anything not marked handled also reaches
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so the list can return to the same row once the
            // expanded playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items are reported as handled only when a playlist exists; without one
            // setRepeatMode is not called.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The message comes from the service when it has a duration, else from the playlist's
            // current item, else from the app name. Example: now-playing "Track 1" on a URL item
            // gives listening_to("Track 1") + " " + the item's URI.
            case R.id.share: {
                String message = "";

                // The no_track text is not shared as a title.
                if (this.audioService != null && this.audioService.hasDuration()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeTrack(this.playlist.getCurrentItem());
                }

                // With no usable track text the share still names the app.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, this.defaultTheme));
                }

                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(actionIntent);
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // A stop action is sent to the service class through startService, so it works even if
            // the service is running apart from this binding.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog each time they
     * are shown, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog can fill the same view and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and drops the pending item. removeDialog discards
                // the managed dialog, so the next request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * onPrepareDialog runs before each showing. For track info it fills the view from the
     * trackInfo fields; for the progress dialog it starts the lookup suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is set and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = this.trackInfoTitle;
                        // A missing title shows the track_has_no_title string.
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream details, description) has a
                    // heading, a divider line and a text view; the three are shown or hidden
                    // together depending on whether the text is empty.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when there is a
                            // description.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting runs the scroll later on the view's queue, after the new
                                // text has been set.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the lookup for pendingInfoItem. Live streams use a MetadataTask unless their
            // URI equals lastBadHtml, assets use an AssetInfoTask on the opened file, and every
            // other item a TrackLookupTask on its URI; each result goes to showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = this.pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI matching lastBadHtml skips the network lookup and shows empty info
                        // straight away.
                        if (hasNewHtml(item.uri)) {
                            this.pendingInfoItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        break;
                    }

                    this.pendingInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    // Asset tracks are read from the APK's assets folder through a file descriptor
                    // rather than by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;

                        try {
                            // get assets folder file descriptor
                            String trackFile = item.uri;
                            String folder = this.playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A failed open clears the lookup state, and the progress dialog is
                            // removed by a posted runnable that runs after this prepare call
                            // returns.
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    TrackLookupTask trackLookupTask = new TrackLookupTask(listener);
                    infoTask = trackLookupTask;
                    trackLookupTask.execute(new String[]{item.uri});
                } else {
                    // With no pending item, for instance after recreation, there is nothing to
                    // fetch, and the progress dialog is removed by a posted runnable.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancels any lookup before the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A grant for codes 1 to 3 applies the sound to the stored track; a denial does nothing. Other
     * codes go to super. The pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the menu sound codes used by setAsSoundWithPermission.
            // Code 3 becomes TYPE_ALARM.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = this.pendingPermissionTrack;
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = this.pendingPermissionTrack;
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = this.pendingPermissionTrack;
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Context menu items carry the track index as the item id and the action as the group id. An
     * item id of -1 and unknown groups go to super; any other group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 match those that onCreateTrackContextMenu adds; the same switch also
        // handles groups 11 to 19.
        switch (item.getGroupId()) {
            case 6: // Track info
                if (this.playlist != null) {
                    AudioItem selection = this.playlist.getItem(itemId);
                    if (selection != null) {
                        pendingInfoItem = selection;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            // Sound items first need WRITE_SETTINGS; when it is missing the settings screen is
            // opened and the request resumes from onActivityResult.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            // Shares the selected track's description, or the app name if it is empty; a missing
            // playlist or item shows an error toast instead.
            case 4: // Share
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem selection = this.playlist.getItem(itemId);

                        if (selection != null) {
                            String message = describeTrack(selection);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTheme.getAppName(this, this.defaultTheme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Starts a download that plays the track when it finishes. The play intent names the
            // track, player type, playlist, manager prefix and title, and carries a pending intent
            // that reloads the saved playlist file.
            case 11: // Download and play
                if (this.playlist != null) {
                    AudioItem selection = this.playlist.getItem(itemId);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // pending intents that differ only in extras resolve to the same one and
                        // would overwrite each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selection.title;

                        Intent playIntent = new Intent("ae.mivotro.SurahYasinMp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio338424_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio338424_PlaylistManager.createLoadIntent(this, "Audio338424_playlist.json");
                        playIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Through the bound cache service when it is available, otherwise by a
                            // DOWNLOAD intent that carries the same auto-play pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selection.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", selection.uri);
                                downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Downloadable, non-live items only; without a bound cache service the request goes as
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12: // Download only
                if (this.playlist != null) {
                    AudioItem selection = this.playlist.getItem(itemId);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", selection.uri);
                            downloadIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selection.uri, false);
                        }
                    }
                }

                break;
            // Needs the bound cache service, since no intent fallback exists for cancelling.
            case 13: // Cancel download
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selection = this.playlist.getItem(itemId);
                    if (selection != null) {
                        audioCacheService.cancelDownload(selection.uri);
                    }
                }

                break;
            // Both groups play the selected track through the same path as a row tap.
            case 14:
            case 15: // Play
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the selected row is
            // its current item; other rows are ignored.
            case 16: // Pause
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setContinuePlayback(false);

                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            case 17: // Stop
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setContinuePlayback(false);

                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            // Rewinds the service and clears stored progress for the current track; for other
            // tracks only the cache service's stored progress is reset, which needs it bound. The
            // list is redrawn only if something was reset.
            case 18: // Reset progress
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshTrackList = false;
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setContinuePlayback(false);

                        this.audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        refreshTrackList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(itemId), 0);

                        refreshTrackList = true;
                    }

                    if (refreshTrackList) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Removes the cached file through the bound cache service, or by a DELETE intent when
            // it is not bound.
            case 19: // Delete
                if (this.playlist != null) {
                    AudioItem selection = this.playlist.getItem(itemId);
                    if (selection != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", selection.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(selection.uri);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions are ignored; any other row starts playback through playTrackAt.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu with the track index as item id and the action as group id,
     * which onContextItemSelected reads back. An invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem selection;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            selection = this.playlist.getItem(position);
            if (selection != null) {
                menu.setHeaderTitle(selection.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone item
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                // The ringtone entry also needs phone service, matching the check setAsSound
                // makes.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Add notification sound item
            if (this.notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Add alarm sound item
            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Add share item
            if (this.shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics and screen hooks for AndromoActivity: title and type strings, parent class names,
     * and layout and toolbar settings.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338424_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only when the shared lookup finds the "material"
     * theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A delayed ad load fills the same content ad slot that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index; pause and
     * stop only send actions. Prev and next go through the service when it plays this playlist and
     * otherwise just move the list's index without starting playback. Shuffle toggles and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent actionIntent;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;

                    actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the service is told to play index 0.
                    actionIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.prev) {
                // With no matching playback, only the highlighted row moves, and the list is
                // redrawn to show it.
                if (isPlayingPlaylist()) {
                    actionIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL turns shuffle off here.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A background of -1 means no swatch colour, so only the text colours are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * A textColor of -1 takes the primary colour of the toolbar theme; without a toolbar theme
     * activeColor keeps its previous value. inactiveColor is the theme's secondary colour derived
     * from activeColor, or activeColor itself without a theme.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeAttribute = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }

        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // recolour them for their current modes.
        this.inactiveColor = this.activeColor;
        int toolbarThemeAttribute = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute), this.activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling it for SHUFFLE, then on the service's
     * queue, stores the mode name and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist queue = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Forcefully reshuffle
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            queue = audioService.getPlaylist();
        }

        if (queue != null) {
            queue.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Try to use prior shuffle order if the prior playlist size matches
                boolean copied = false;
                // The queue copies our shuffle order when it is empty or has the same size.
                // Example: an order of 10 with 10 queued items is copied; with 12 queued items the
                // queue shuffles itself.
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (queue.items == null || queue.items.size() == 0 || playlist.shuffleOrder.size() == queue.items.size()) {
                        queue.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied) {
                    // Reshuffle since sizes do not match
                    queue.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which getStoredShuffleMode reads back with valueOf.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL gets the plain shuffle icon in the inactive colour, SHUFFLE keeps its drawable in
     * the active colour, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores the name, and
     * shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end in the active colour
     * and OFF in the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference comes first. Since getStoredShuffleMode returns SEQUENTIAL when the
     * key is absent, the playlist, service and default fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getStoredRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            String shuffleModeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return result;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return result;
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, so those skip the live-stream metadata
     * lookup.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        this.infoTask = null;
        this.pendingInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The check compares by reference with TrackInfo.empty(), so only that
                    // instance, or null, takes the plain-title branch.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream title "Song" give "Radio", two
                        // line breaks, then "Song"; an empty stream title leaves "Radio".
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + newline + newline + trackInfo.getStreamTitle() : item.title;
                        trackInfoShoutcast = getString(R.string.metadata_status_offline);
                        // Any non-zero status reads as online, followed by lines for current and
                        // unique listeners, peak, maximum and bitrate.
                        if (trackInfo.status != 0) {
                            trackInfoShoutcast = getString(R.string.metadata_status_online);
                        }
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked and the description comes from the item,
                    // so those sections hide unless the item has a description.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // view.
                    showingTrackInfo = true;
                    Audio338424.this.showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"ae.mivotro.SurahYasinMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ae.mivotro.SurahYasinMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, keep the stored modes, sync it with the service and redraw the list. NOT_LOADED
     * falls back to expanding from resources, and an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsPlaying;

            if ("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistIsPlaying = true;
                // && binds tighter than ||: playback counts as ours unless the service is missing
                // or holds a non-matching playlist, so a service with no playlist counts as ours.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static current playlist, not inside
                // the broadcast.
                Playlist defaultPlaylist = Audio338424_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back to the manager's file with the stored modes
                    // applied.
                    savePlaylist();

                    // Playback on the old list is moved onto the new instance, so the service and
                    // activity share it.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without saving again or redrawing the playback
                // controls; the spinner from expandPlaylist is hidden afterwards.
                playlistIsPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist defaultPlaylist = Audio338424_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshMenu();
            } else if ("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistLoadStatus name; valueOf throws for any other
                // string.
                String statusString = intent.getStringExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but ignores every broadcast while the
     * service is playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("ae.mivotro.SurahYasinMp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlayerState name, and valueOf throws for a missing or
                // unknown name.
                String playerStateString = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.STATE");
                intent.getIntExtra("ae.mivotro.SurahYasinMp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playerStateString)) {
                    // Preparing shows pause and the new title and resets the time; Stopped resets
                    // the controls and blanks any real title; Playing redraws the whole playback
                    // area; Paused shows play and starts blinking the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop drops it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);

                        stopTitleBlink();

                        // The no_track text is kept; any other title is blanked on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows' play state marks follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.SurahYasinMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("ae.mivotro.SurahYasinMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTimeString = TimeFormat.formatTime(seekPosition);
                    setCurrentTimeText(currentTimeString);
                }
            } else if ("ae.mivotro.SurahYasinMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped service blanks new text while a real title
                // is shown, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("ae.mivotro.SurahYasinMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("ae.mivotro.SurahYasinMp3.broadcast.ERROR".equals(action)) {
                // Error text replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Synchronises the cache states of the playlist items with the playback state
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Audio338424 activity;

        /**
         * Walks the playlist off the main thread and brings each cached entry's state into line
         * with the files on disk and with playback. Returns true if any entry changed, so
         * onPostExecute can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist playlist = this.activity.playlist;
            boolean refreshing = false;

            // Needs both a playlist and the bound cache service; otherwise it returns false and
            // changes nothing.
            if (playlist != null && this.activity.audioCacheService != null) {
                // keepCachedFiles says whether cached files count at all, and downloadQueued
                // whether queued downloads may start now.
                boolean keepCachedFiles = NetworkState.isCacheAllowed();
                boolean downloadQueued = NetworkState.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // For another playlist the empty item is used, so no track counts as current.
                    AudioItem currentItem = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.isSameItem(currentItem);

                            // A cached flag without an existing file, or with caching not allowed,
                            // is cleared. A DOWNLOADED entry not flagged as cached is flagged if
                            // its file exists, and reset to NONE otherwise.
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);

                                if (item.cached) {
                                    if (!(keepCachedFiles && this.activity.isCachedFileAvailable(item.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        refreshing = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshing = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued downloadable, non-live tracks start downloading when
                                // downloads are allowed; a PLAYING or STREAMING mark on any track
                                // other than the current one becomes STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshing = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state it is left unchanged.
                            if (currentPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                refreshing = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled, using the same rules
                    // as above.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);

                                if (item.cached) {
                                    if (keepCachedFiles && this.activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshing = true;
                            }
                        }
                    }
                }
            }

            // true means at least one entry changed and the list needs a redraw.
            return refreshing;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after doInBackground, so the adapter can be notified here; a
         * cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean refresh = (Boolean) o;

            if (!isCancelled() && refresh && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
