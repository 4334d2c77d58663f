package ae.mivotro.SurahYasinMp3;

class TrackLookupTask extends InfoTask<String> {
    TrackLookupTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.empty();
    }
}
