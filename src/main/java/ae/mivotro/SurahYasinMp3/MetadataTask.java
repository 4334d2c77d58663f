package ae.mivotro.SurahYasinMp3;

class MetadataTask extends InfoTask<String> {
    MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.empty();
    }
}
