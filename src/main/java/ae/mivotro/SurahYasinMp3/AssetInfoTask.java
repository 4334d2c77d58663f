package ae.mivotro.SurahYasinMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled asset track from its metadata, through the asset's file
 * descriptor. An asset whose metadata cannot be read gives TrackInfo.empty().
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
