/*
 * Does its work in InfoTask's background step with a single URL argument; only uris[0] is read,
 * and the listener given to the constructor is passed on to InfoTask.
 */
package ae.mivotro.SurahYasinMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a remote track from the metadata at its URL. A URL whose metadata cannot be
 * read gives TrackInfo.empty().
 */
class TrackLookupTask extends InfoTask<String> {
    TrackLookupTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over HTTP.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // extractMetadata returns null when the track has no title tag, and TrackInfo turns
            // that into an empty title rather than returning empty().
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // A URL that cannot be opened or parsed makes setDataSource throw a RuntimeException
            // such as IllegalArgumentException, and the result is empty().
            return TrackInfo.empty();
        } finally {
            // release runs on every path, so the native retriever is freed; its checked
            // IOException is only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
