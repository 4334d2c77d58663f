/*
 * Runs one intent at a time on a worker thread, in the foreground like the saver. It takes the map
 * from the registry, else from disk, else a new one. It updates the map through its setters so the
 * map's own listeners fire, writes it back with AudioCacheSaver.write, and echoes the autoplay
 * extras in the reply.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file AUDIO_CACHE_FILENAME stopped being the
 * current one: it marks KEY downloaded to PATH in that file's map (the registered one, else the
 * file's contents, else a new map), writes the file and broadcasts SAVED with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.KEY");
        String path = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.PATH");
        // The reply starts as ERROR with KEY and becomes SAVED only after the write succeeds, so
        // any exception leaves ERROR.
        Intent reply = new Intent("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("ae.mivotro.SurahYasinMp3.extra.KEY", key);
        try {
            // A registered map is updated in place, so whoever holds it sees the change at once.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new empty map. Any other read failure goes to the
                    // catch below as ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the name is stored, and getFilePath rebuilds the path from the cache folder.
            // Example: PATH ".../audio/abc.mp3" stores "abc.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The state is set last, so the status listener fires when the item already has its
            // file name and downloaded flag.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            // setAction replaces only the action; the category and KEY set above stay.
            reply.setAction("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("ae.mivotro.SurahYasinMp3.extra.PATH", path);
            reply.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY",
                    intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false));
            reply.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
