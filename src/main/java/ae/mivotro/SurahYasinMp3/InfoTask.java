/*
 * The base for background lookups: subclasses compute a TrackInfo in doInBackground, and the
 * result is handed to the listener on the main thread.
 */
package ae.mivotro.SurahYasinMp3;

import android.os.AsyncTask;

/**
 * A lookup that runs off the main thread and gives its listener one TrackInfo, or nothing when it
 * is cancelled.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final TrackInfoListener listener;

    InfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread and not at all after cancel(). A null result from the subclass
        // reaches the listener as null.
        this.listener.onTrackInfo(trackInfo);
    }
}
