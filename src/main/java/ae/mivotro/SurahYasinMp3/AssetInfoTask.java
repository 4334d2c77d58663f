package ae.mivotro.SurahYasinMp3;

import android.content.res.AssetFileDescriptor;

class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        return TrackInfo.empty();
    }
}
