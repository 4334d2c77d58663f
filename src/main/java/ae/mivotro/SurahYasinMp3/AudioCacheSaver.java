/*
 * Writes a registered cache map to private storage on a worker thread and reports the outcome by
 * local broadcast. onStartCommand first puts the service in the foreground and then queues the
 * intent for onHandleIntent. write and startInForeground are shared with AudioCacheUpdater.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) as JSON to the
 * app's private file of that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the start arrives, before super queues the
        // intent for the worker thread.
        startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
        // With no map registered under the name, the file is left untouched and the reply is
        // ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // The action ends in SAVED or ERROR, and FILENAME lets a receiver tell which file the
        // reply is for.
        Intent reply = new Intent("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the map to the app's private file of that name, replacing it.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any existing file, so the JSON replaces the old contents rather
        // than adding to them.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A service started with startForegroundService must call startForeground on Android 8 and
     * later. The notification goes to the "audio_cache" channel that AudioCacheService, which
     * starts these services, creates.
     */
    static void startInForeground(Service service, int id) {
        // Below Android 8 nothing is done, and the service runs as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }
}
