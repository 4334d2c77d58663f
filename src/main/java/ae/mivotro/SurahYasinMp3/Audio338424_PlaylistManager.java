/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist from string-array resources, and saves a playlist. onHandleIntent picks the job from
 * the intent action, records each step through setStatus in private SharedPreferences, and reports
 * the outcome as local broadcasts. The static currentPlaylist links the actions: a successful LOAD
 * or EXPAND sets it, and EXPAND and SAVE read it. That means a load or a setCurrentPlaylist call
 * must come first. A CANCEL intent is handled in onStartCommand on the main thread, which sets the
 * volatile flags the worker checks after each step.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338424_PlaylistManager extends IntentService
{
  /**
   * Preferences file shared by saveStatus and readStatus, so the static status queries see what
   * the worker last wrote.
   */
  static final String PREFERENCES =
      "ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager";
  
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread; broadcastError copies it into its error reports.
   */
  private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
  /**
   * Set only by CANCEL and never cleared, so each later LOAD or EXPAND handled by this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  
  /**
   * Kept in a field so that CANCEL and onDestroy, on the main thread, can mark an in-progress read
   * or write as cancelled.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Static, so it outlives a single service instance and is shared by every caller in the process.
   */
  private static Playlist currentPlaylist;
  
  /**
   * 86,400,000 ms; used only when a LOAD intent lacks the max-age extra, since createLoadIntent
   * always sends 0.
   */
  static final long ONE_DAY = 1000 * 60 * 60 * 24;
  
  static final String STATUS = "STATUS";
  
  public Audio338424_PlaylistManager()
  {
    super("Audio338424_PlaylistManager");
  }
  
  /**
   * maxAgeMillisecs is compared with a difference of currentTimeMillis values. A value of zero or
   * less turns off the age check.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if ( playlistFile == null ) return playlist;
    try {
      // Taken before reading so the time spent reading does not count toward the file's age.
      long now = System.currentTimeMillis();
      playlistFile.read(this, fileName);
      // Cancelled or failed reads return null without changing the status, which stays LOADING.
      if (playlistFile.isCancelled() ) return playlist;
      if ( playlistFile.isFailed() ) return playlist;
      long age = now - playlistFile.timestamp;
      // For example, with ONE_DAY and a file written 25 hours ago, age is 90,000,000 and is
      // rejected as STALE; a negative age (timestamp in the future) is also stale.
      if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) )
      {
        setStatus(PlaylistLoadStatus.STALE);
        return playlist;
      }
      playlist = playlistFile.toPlaylist(this);
      setStatus(PlaylistLoadStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistLoadStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistLoadStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when the key is absent; stored values come from saveStatus via name(), so
   * valueOf maps them back to the same constant.
   */
  static PlaylistLoadStatus readStatus(ContextWrapper context)
  {
    PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if ( sp != null )
    {
       if ( sp.contains(STATUS) )
       {
         status = PlaylistLoadStatus.valueOf(
             sp.getString(STATUS, PlaylistLoadStatus.UNKNOWN.name()) );
       }
    }
    return status;
  }
  
  static Intent createLoadIntent(Context context, String playlistFile)
  {
    Intent intent = new Intent(getActionPrefix()+"action.LOAD", null,
        context, Audio338424_PlaylistManager.class);
    intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME",
        playlistFile);
    // Zero disables the age check in loadPlaylist.
    intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "ae.mivotro.SurahYasinMp3.Audio338424.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Rejects a null playlist and a null or empty name before touching any file, reporting
    // ERROR_SAVING.
    if ( playlist == null || fileName == null || "".equals(fileName) )
    {
      setStatus( PlaylistLoadStatus.ERROR_SAVING );
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistLoadStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if ( playlistFile == null ) return;
    try
    {
      playlistFile.write(this, fileName);
      setStatus(PlaylistLoadStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      setStatus( PlaylistLoadStatus.ERROR_SAVING );
      broadcastError(fileName, null);
    }
  }

  /**
   * Updates the in-memory field and the persisted copy together so broadcasts and the static
   * queries agree.
   */
  private void setStatus(PlaylistLoadStatus pvalue)
  {
    status = pvalue;
    saveStatus(STATUS, pvalue);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME",
        fileName);
    broadcastManager.sendBroadcast( intent );
  }

  private void saveStatus(String pkey, PlaylistLoadStatus pvalue)
  {
    SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if ( sp != null )
    {
      SharedPreferences.Editor editor = sp.edit();
      if ( editor != null )
      {
        editor.putString(pkey, pvalue.name() );
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Reads the status field, so callers must call setStatus before this to report the right reason.
   */
  private void broadcastError(String fileName,
      String playlistid)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix()+"broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.STATUS",
        status.name());
    if ( fileName != null )
      intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME",
          fileName);
    if ( playlistid != null )
      intent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.PLAYLIST_ID",
          playlistid); 
    broadcastManager.sendBroadcast( intent );
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistLoadStatus.EXPANDING;
  }
  
  /**
   * Reads the persisted status, so it works from any context without a running service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistLoadStatus status = readStatus(context);
    return status == PlaylistLoadStatus.LOADING ||
        status == PlaylistLoadStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistLoadStatus status = readStatus(context);
    return status == PlaylistLoadStatus.SAVING ||
        status == PlaylistLoadStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Broadcasts go through the local manager and stay inside the app's process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A write in progress is not marked cancelled, so a save can finish even while the service is
    // being destroyed.
    if ( status != PlaylistLoadStatus.SAVING &&
        playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning() ) )
    {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;    
    }
    if ( playlistExpander != null && ( playlistExpander.isStarted()  ||
        playlistExpander.isRunning() ) )
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ( (getActionPrefix()+"action.LOAD").equals(action) )
      {
        setStatus(PlaylistLoadStatus.LOADING);
        String fileName = intent.getStringExtra(
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra( 
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ONE_DAY);
        // Fails with ERROR_LOADING before any file access when no name was given.
        if ( fileName == null || "".equals(fileName) ) 
        {
          setStatus(PlaylistLoadStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist( fileName, maxAgeMillis );
        // A cancelled load reports an error instead of a result
        if ( cancelled ||
            ( playlistFile != null && playlistFile.isCancelled() ) ||
            ( playlistExpander != null && playlistExpander.isCancelled() ) )
        {
          setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if ( playlist == null )
        {
          Intent replyIntent = new Intent();
          replyIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
          replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
          // the file read reported cancelled or failed.
          replyIntent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.STATUS",
              status.name());
          replyIntent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME",
              fileName);
          broadcastManager.sendBroadcast(replyIntent);
          return;
        }
        if ( playlist != null )
        {
          Intent replyIntent = new Intent();
          replyIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
          replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before broadcasting so receivers that call getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          replyIntent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME",
              fileName);
          replyIntent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.PLAYLIST_ID",
              playlist.id );
          broadcastManager.sendBroadcast(replyIntent);
        }
      }
      else if ( (getActionPrefix()+"action.EXPAND").equals(action) )
      {
        setStatus(PlaylistLoadStatus.EXPANDING);
        Playlist currentPlaylist = getCurrentPlaylist();
        if ( currentPlaylist == null )
        {
          setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String currentPlaylistId = currentPlaylist.id;
        int filesResId = intent.getIntExtra(
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
          "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
          "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra(
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME");
        // An empty name disables saving; a null name passes this check, and savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        if( cancelled)
        {
          setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }
        else
        {
          Resources res = getResources();
          if ( res != null )
          {
            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylistId,
                  currentPlaylist.title);
            if ( playlistExpander != null )
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // The builder starts from the current playlist's folder, items, description and
              // options, with the same id and title.
              playlistExpander.folder = currentPlaylist.folder;
              playlistExpander.items = currentPlaylist.items;
              playlistExpander.description = currentPlaylist.description;
              playlistExpander.options = currentPlaylist.options;
              expandedPlaylist = playlistExpander.expand(files, titles,
                  descriptions, trackTypes).build();
            }  
          }
        }
        // Checked after the build because CANCEL can cancel the builder while expand is running.
        if ( playlistExpander != null && playlistExpander.isCancelled() )
        {
          setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }
        if ( expandedPlaylist != null )
        {
          setStatus(PlaylistLoadStatus.EXPANDED);
          // AudioService is told before the broadcast goes out.
          AudioService.onPlaylistExpanded(expandedPlaylist);
        }
        else
        {
          setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }
        if ( expandedPlaylist != null )
        {
          Intent replyIntent = new Intent();
          replyIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
          replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          Audio338424_PlaylistManager.currentPlaylist = expandedPlaylist;
          replyIntent.putExtra("ae.mivotro.SurahYasinMp3.PlaylistManager.extra.PLAYLIST_ID",
              expandedPlaylist.id );
          broadcastManager.sendBroadcast(replyIntent);
        }
        // Runs after the broadcast, so the status moves from EXPANDED to SAVING and then to SAVED
        // or ERROR_SAVING.
        if ( saveAfterExpanding ) savePlaylist( expandedPlaylist, fileName );
      }
      else if ( (getActionPrefix()+"action.SAVE").equals(action) )
      {
        setStatus(PlaylistLoadStatus.SAVING);
        Playlist currentPlaylist = getCurrentPlaylist();
        String fileName = intent.getStringExtra(
            "ae.mivotro.SurahYasinMp3.PlaylistManager.extra.FILENAME");
        // A null current playlist, for example when nothing was loaded yet, ends in ERROR_SAVING
        // and an error broadcast.
        savePlaylist(currentPlaylist, fileName);
      }
     }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread for every startService call before the intent is queued, so CANCEL
    // takes effect while the worker is busy.
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( (getActionPrefix()+"action.CANCEL").equals(action) )
      {
        cancelled = true;
        if ( playlistFile != null )
        {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ( playlistExpander != null )
        {
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which repeats the cancellation for a file or builder still
        // running.
        this.stopSelf();
      }
    }
    // The CANCEL intent is queued as well, and onHandleIntent matches no branch for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
