/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the file named by
 * FILENAME, decodes its JSON into an AudioCacheMap with the service's default capacity, and hands
 * the map to AudioCacheService before replying by local broadcast. The static read is also used
 * directly by AudioCacheUpdater.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED; a missing file gives FILE_NOT_FOUND and
 * an unreadable one ERROR. Each reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
        String result;
        try {
            // Registration comes before the broadcast, so the map is already in place when LOADED
            // arrives.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a kind of IOException, so it has to be caught first to be
            // reported apart from ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The result word ends the action, e.g.
        // "ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.LOADED".
        Intent reply = new Intent("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
        reply.putExtra("ae.mivotro.SurahYasinMp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A new map read from the app's private file of that name, as AudioCacheSaver wrote it.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when no such private file exists.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
        }
        // The bytes are decoded once, after the whole file is read, so no UTF-8 character is split
        // at an 8192-byte buffer edge. An empty file gives "", which is not a JSON array, so it
        // ends as a JSONException.
        return AudioCacheMap.fromJson(new String(data.toByteArray(), StandardCharsets.UTF_8),
                AudioCacheService.defaultCapacity());
    }
}
