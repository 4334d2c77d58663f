/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from the extras. copy() then stores the audio through open()
 * and write(), and only a non-null media store uri leads to setting the default. The outcome
 * reaches listeners only as a local broadcast, whose action starts as ERROR and changes to
 * RINGTONE_SET once the default is set.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types): copies its audio to the shared storage folder of that sound type,
 * registers the copy with the media store as that kind of sound and sets it as the default with
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the extras this service reads and the actions it broadcasts, so senders and
     * receivers must build the same full strings.
     */
    private static final String PREFIX = "ae.mivotro.SurahYasinMp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing the type falls back to TYPE_RINGTONE, so such an intent
        // changes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as the failure action, so every path that does not reach the end of the try
        // reports ERROR, whether an exception or a null uri.
        String action = PREFIX + "ERROR";
        try {
            Uri uri = copy(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // The catch takes IOException for failed reads and writes and RuntimeException for
            // cases such as a null item or a SecurityException from the media store or settings;
            // all of them end in ERROR rather than ending the worker.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the folder of its sound type and returns the copy's media store uri,
     * or null when the media store refuses it. From API 29 the media store makes the file and the
     * bytes go through its uri; before that the file is written directly and then registered.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Picks the shared folder by type: 2 (notification) goes to Notifications, 4 (alarm) goes
        // to Alarms, and 1 or any other value goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's last path segment as its name, so two tracks with the same
        // file name in different folders end up at the same target.
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Exactly one of the three sound flags is true for types 1, 2 and 4, and all three are
        // false for any other value; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before either branch so that the finally below always closes it;
        // write() closes the output stream itself.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert creates the file under RELATIVE_PATH in shared storage; a null result
                // skips the write and is returned, and the caller reports it as ERROR.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    write(in, resolver.openOutputStream(uri));
                }
            } else {
                // The result of mkdirs is not checked; if the folder is still missing, the
                // FileOutputStream throws and the request ends in ERROR.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                write(in, new FileOutputStream(file));
                // DATA tells the media store which file the new row describes, and it is the same
                // absolute path that the delete below matches.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A row left by an earlier copy to the same path would make the insert fail.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            in.close();
        }
        return uri;
    }

    /**
     * An asset track is read from the playlist's folder under assets, any other over its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An empty or null folder means the asset sits at the root of assets, so "track.mp3" is
        // opened as is; with folder "audio" the path becomes "audio/track.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Any uri that is not an asset is fetched as a URL and read on this worker thread, so a
        // slow server delays only this request.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The output is closed even when reading fails,
     * but the input is left for the caller to close.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
